package persistence;

import java.util.Objects;

/**
 * Names a scope that groups of attributes live in; scopes of the same name are equal.
 */
public class AttributeScope {

    private final String name;

    public AttributeScope(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the names are compared, and two null names count as equal.
        return o instanceof AttributeScope && Objects.equals(name, ((AttributeScope) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Just the name, which AttributeGroupKey puts in front of the primary key.
        return name;
    }
}
