package request;

import persistence.attribute.AttributeKey;
import persistence.attribute.TimeSource;

/**
 * Asks the owner to write an attribute when allowed, and for the value it replaced.
 */
public class OptionalAttributeRequest {

    private final AttributeKey key;
    private final byte[] value;
    private final long timestamp;
    private final boolean overwrite;

    public OptionalAttributeRequest(final AttributeKey key, final byte[] value, final long timestamp, final boolean overwrite) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.overwrite = overwrite;
    }

    public AttributeKey getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * The request's time; it allows the overwrite when overwrite is set or the stored value is
     * older.
     */
    public TimeSource getTimeSource() {
        return new TimeSource() {
            @Override
            public long now() {
                // This is the request's own timestamp, not the owner's clock, so the stored time
                // is the sender's.
                return timestamp;
            }

            @Override
            public boolean allowsOverwrite(final long storedTimestamp) {
                // The stored value must be strictly older. A request at 100 replaces a value
                // stored at 99 but not one stored at 100, unless overwrite is set.
                return overwrite || storedTimestamp < timestamp;
            }
        };
    }
}
