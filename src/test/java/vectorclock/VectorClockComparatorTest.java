/*
 * Tests VectorClockComparator.isBefore as a strict happened-before order over vector clocks, where
 * a node missing from a clock counts as zero. Also checks that merging two concurrent clocks gives
 * a clock that both come after.
 */
package vectorclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VectorClockComparatorTest {

    private final VectorClockComparator comparator = new VectorClockComparator();

    /**
     * Increments each node once per occurrence, so clock("a", "a", "b") has a at 2 and b at 1.
     */
    private static VectorClock clock(final String... increments) {
        final VectorClock clock = new VectorClock();
        for (final String nodeId : increments) {
            clock.increment(nodeId);
        }
        return clock;
    }

    @Test
    void happenedBeforeCountsMissingEntriesAsZero() {
        final VectorClock a = clock("a");
        final VectorClock ab = clock("a", "b");
        assertTrue(comparator.isBefore(new VectorClock(), a));
        assertTrue(comparator.isBefore(a, ab));
        assertFalse(comparator.isBefore(ab, a));
        // Two equal clocks are not before each other, so the order is strict.
        assertFalse(comparator.isBefore(a, clock("a")));

        final VectorClock withZero = clock("a");
        // After insert("c") the clock still equals a, so an inserted entry that was never
        // incremented counts the same as an absent one.
        withZero.insert("c");
        assertEquals(a, withZero);
        assertFalse(comparator.isBefore(a, withZero));
    }

    @Test
    void concurrentClocksMergeToOneAfterBoth() {
        final VectorClock a = clock("a", "a");
        final VectorClock b = clock("b");
        // a is {a:2} and b is {b:1}; each has a count the other lacks, so neither comes before the
        // other.
        assertFalse(comparator.isBefore(a, b) || comparator.isBefore(b, a));
        final VectorClock merged = new VectorClock(a);
        merged.merge(b);
        // The merge keeps a at 2 and b at 1, which puts the result strictly after each input.
        assertEquals(clock("a", "a", "b"), merged);
        assertTrue(comparator.isBefore(a, merged) && comparator.isBefore(b, merged));
    }
}
