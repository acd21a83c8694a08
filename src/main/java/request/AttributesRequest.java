package request;

import persistence.attribute.AttributeGroupKey;

/**
 * Asks the owner for a snapshot of a group.
 */
public class AttributesRequest {

    private final AttributeGroupKey groupKey;

    /**
     * Carries only the group key; the owner answers with an AttributeSnapshot.
     */
    public AttributesRequest(final AttributeGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public AttributeGroupKey getGroupKey() {
        return groupKey;
    }
}
