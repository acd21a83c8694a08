/*
 * Carries an attribute key, its new value, the write timestamp and the vector clock, the same
 * values that AttributeListener.mergeAttribute takes.
 */
package request;

import persistence.attribute.AttributeKey;
import vectorclock.VectorClock;

/**
 * Pushes a write with its clock to a replica.
 */
public class MergeRequest {

    private final AttributeKey key;
    private final byte[] value;
    private final long timestamp;
    private final VectorClock vectorClock;

    public MergeRequest(final AttributeKey key, final byte[] value, final long timestamp, final VectorClock vectorClock) {
        this.key = key;
        // The array is kept as given, not copied, so later changes the caller makes to it show
        // through getValue.
        this.value = value;
        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
    }

    public AttributeKey getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public VectorClock getVectorClock() {
        return vectorClock;
    }
}
