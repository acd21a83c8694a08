/*
 * Bundles an attribute group with a timestamp and a vector clock, the same values that
 * AttributeListener.mergeAttributeEntries takes. A ReplicateBatchRequest holds a list of these
 * items.
 */
package request;

import persistence.attribute.AttributeGroup;
import vectorclock.VectorClock;

/**
 * A group with its clock, as a batch replicates it.
 */
public class ReplicationItem {

    private final AttributeGroup attributeGroup;
    private final long timestamp;
    private final VectorClock vectorClock;

    public ReplicationItem(final AttributeGroup attributeGroup, final long timestamp, final VectorClock vectorClock) {
        this.attributeGroup = attributeGroup;
        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
    }

    public AttributeGroup getAttributeGroup() {
        return attributeGroup;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public VectorClock getVectorClock() {
        return vectorClock;
    }
}
