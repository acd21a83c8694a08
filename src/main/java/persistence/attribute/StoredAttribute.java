package persistence.attribute;

/**
 * A value as the local store holds it, with the time it was written.
 */
public class StoredAttribute {

    private final byte[] value;
    private final long timestamp;

    /**
     * The timestamp is what LocalAttributeStore's remove and removeOlderThan compare against.
     */
    public StoredAttribute(final byte[] value, final long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
