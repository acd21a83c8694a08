/*
 * Identifies one stored entry by its group key and name. Equality and the hash cover both fields
 * and treat two null names as equal, so LocalAttributeStore can key its bucket maps by it.
 */
package persistence.attribute;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Names one attribute of a group; a null name is the group-wide entry.
 */
public class AttributeKey {

    private final AttributeGroupKey groupKey;
    private final String name;

    public AttributeKey(final AttributeGroupKey groupKey, @Nullable final String name) {
        this.groupKey = groupKey;
        this.name = name;
    }

    public AttributeGroupKey getGroupKey() {
        return groupKey;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AttributeKey)) {
            return false;
        }
        final AttributeKey other = (AttributeKey) o;
        // Because null names compare equal, a group has at most one group-wide entry in a bucket
        // map.
        return Objects.equals(groupKey, other.groupKey) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupKey, name);
    }
}
