/*
 * Pairs a group key with the values of that group; LocalAttributeStore.getGroups builds these, and
 * putGroup replaces a group's stored entries with one.
 */
package persistence.attribute;

import com.google.common.collect.ImmutableSet;

/**
 * The attributes of one group, as they are replicated.
 */
public class AttributeGroup {

    private final AttributeGroupKey key;
    private final ImmutableSet<AttributeValue> values;

    public AttributeGroup(final AttributeGroupKey key, final ImmutableSet<AttributeValue> values) {
        this.key = key;
        this.values = values;
    }

    public AttributeGroupKey getKey() {
        return key;
    }

    public ImmutableSet<AttributeValue> getValues() {
        return values;
    }
}
