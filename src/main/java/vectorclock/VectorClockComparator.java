package vectorclock;

import com.google.common.collect.Sets;

/**
 * Orders vector clocks by happened-before.
 */
public class VectorClockComparator {

    /**
     * True when a happened before b: no entry of a is greater than b's, and the clocks differ.
     * Clocks that are neither before nor after each other are concurrent.
     */
    public boolean isBefore(final VectorClock a, final VectorClock b) {
        // The union of both key sets is walked, and get counts a missing node as 0, so {n=1} is
        // before {n=1, m=2}.
        for (final String nodeId : Sets.union(a.getEntries().keySet(), b.getEntries().keySet())) {
            if (a.get(nodeId) > b.get(nodeId)) {
                return false;
            }
        }
        // Equal clocks are not before each other, so isBefore(a, a) is false.
        return !a.equals(b);
    }
}
