package request;

import persistence.attribute.AttributeKey;

/**
 * Asks the owner for an attribute's value, which the read removes.
 */
public class BytesRequest {

    private final AttributeKey key;

    /**
     * Carries only the key; replicating the removal is up to the owner.
     */
    public BytesRequest(final AttributeKey key) {
        this.key = key;
    }

    public AttributeKey getKey() {
        return key;
    }
}
