package vectorclock;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A vector clock: a counter per node id. A node that has no entry counts as 0, so two clocks are
 * equal when their non-zero entries are.
 */
public class VectorClock {

    /**
     * This is a ConcurrentHashMap, so node ids and counters must not be null.
     */
    private final Map<String, Long> entries = new ConcurrentHashMap<>();

    public VectorClock() {
    }

    public VectorClock(final VectorClock other) {
        // Copies the entries. Long is immutable, so later changes to either clock leave the other
        // alone.
        entries.putAll(other.entries);
    }

    /**
     * Counts one more event of the node.
     */
    public void increment(final String nodeId) {
        entries.merge(nodeId, 1L, Long::sum);
    }

    /**
     * Adds a zero entry for the node when it has none.
     */
    public void insert(final String nodeId) {
        // Keeps an existing counter. The zero entry shows in getEntries and toString but not in
        // equals.
        entries.putIfAbsent(nodeId, 0L);
    }

    /**
     * Takes the entry-wise maximum of both clocks.
     */
    public void merge(final VectorClock other) {
        for (final Map.Entry<String, Long> entry : other.entries.entrySet()) {
            entries.merge(entry.getKey(), entry.getValue(), Math::max);
        }
    }

    public ImmutableMap<String, Long> getEntries() {
        return ImmutableMap.copyOf(entries);
    }

    public long get(final String nodeId) {
        return entries.getOrDefault(nodeId, 0L);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof VectorClock && nonZeroEntries().equals(((VectorClock) o).nonZeroEntries());
    }

    @Override
    public int hashCode() {
        return nonZeroEntries().hashCode();
    }

    private Map<String, Long> nonZeroEntries() {
        // This is a live filtered view. equals and hashCode both use it, so {a=0} and {} are equal
        // and hash alike.
        return Maps.filterValues(entries, counter -> counter != 0);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
