/*
 * Carries an attribute key with the timestamp and vector clock of its removal, the same values
 * that AttributeListener.mergeAttributeDelete takes. It has no behaviour beyond its getters.
 */
package request;

import persistence.attribute.AttributeKey;
import vectorclock.VectorClock;

/**
 * Pushes a removal with its clock to a replica.
 */
public class MergeDeleteRequest {

    private final AttributeKey key;
    private final long timestamp;
    private final VectorClock vectorClock;

    public MergeDeleteRequest(final AttributeKey key, final long timestamp, final VectorClock vectorClock) {
        this.key = key;
        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
    }

    public AttributeKey getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public VectorClock getVectorClock() {
        return vectorClock;
    }
}
