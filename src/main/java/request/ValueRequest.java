package request;

import persistence.attribute.AttributeKey;

/**
 * Asks the owner for an attribute's value.
 */
public class ValueRequest {

    private final AttributeKey key;

    /**
     * A plain read; unlike BytesRequest, it removes nothing.
     */
    public ValueRequest(final AttributeKey key) {
        this.key = key;
    }

    public AttributeKey getKey() {
        return key;
    }
}
