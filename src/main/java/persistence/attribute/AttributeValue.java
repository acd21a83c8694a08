package persistence.attribute;

import javax.annotation.Nullable;

/**
 * One attribute of a group: its name (null for the group-wide entry), value and write time.
 */
public class AttributeValue {

    private final String name;
    private final byte[] value;
    private final long timestamp;

    /**
     * LocalAttributeStore builds this from a stored entry, and putGroup turns it back into one
     * with the same name and timestamp.
     */
    public AttributeValue(@Nullable final String name, final byte[] value, final long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
