package persistence.attribute;

import com.google.common.collect.ImmutableSet;

/**
 * The attributes that a group held when it was read.
 */
public class AttributeSnapshot {

    private final ImmutableSet<AttributeValue> values;

    /**
     * Holds every name of the group, including the group-wide entry with the null name.
     */
    public AttributeSnapshot(final ImmutableSet<AttributeValue> values) {
        this.values = values;
    }

    public ImmutableSet<AttributeValue> getValues() {
        return values;
    }
}
