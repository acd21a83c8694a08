package persistence.attribute;

import java.util.Objects;

import persistence.AttributeScope;

/**
 * Names a group of attributes: a scope and a primary key. The primary key picks the group's
 * bucket, its owner node and its vector clock.
 */
public class AttributeGroupKey {

    private final AttributeScope scope;
    private final String primaryKey;

    public AttributeGroupKey(final AttributeScope scope, final String primaryKey) {
        this.scope = scope;
        this.primaryKey = primaryKey;
    }

    public AttributeScope getScope() {
        return scope;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AttributeGroupKey)) {
            return false;
        }
        final AttributeGroupKey other = (AttributeGroupKey) o;
        // Scope and primary key must both match, so the same primary key in two scopes names two
        // groups.
        return Objects.equals(scope, other.scope) && Objects.equals(primaryKey, other.primaryKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal keys land in the same hash slot.
        return Objects.hash(scope, primaryKey);
    }

    @Override
    public String toString() {
        // Shown as scope/primaryKey, for example sessions/abc.
        return scope + "/" + primaryKey;
    }
}
