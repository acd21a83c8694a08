/*
 * Holds only the key and the value of a write. Unlike the merge requests, it carries no timestamp
 * or vector clock.
 */
package request;

import persistence.attribute.AttributeKey;

/**
 * Asks the owner to write an attribute.
 */
public class PutRequest {

    private final AttributeKey key;
    private final byte[] value;

    public PutRequest(final AttributeKey key, final byte[] value) {
        this.key = key;
        this.value = value;
    }

    public AttributeKey getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
