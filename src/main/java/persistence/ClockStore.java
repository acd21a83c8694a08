package persistence;

import com.google.common.collect.ImmutableSet;

import vectorclock.VectorClock;

/**
 * The vector clock of each primary key of a node. A clock that is put is copied and a clock that
 * is handed to others is a copy, so no two nodes hold the same instance; getClock hands out the
 * stored clock itself, for changes in place.
 */
public class ClockStore {

    private final ClockStorage storage;

    public ClockStore(final ClockStorage storage) {
        this.storage = storage;
    }

    /**
     * The stored clock of the key, made empty and stored when there is none.
     */
    public VectorClock getClock(final String key) {
        // computeIfAbsent makes and stores the clock in one step, so concurrent callers for a key
        // get the same instance.
        return storage.computeIfAbsent(key, k -> new VectorClock());
    }

    /**
     * A copy of the key's clock, or an empty clock; nothing is stored.
     */
    public VectorClock findClock(final String key) {
        final VectorClock clock = storage.get(key);
        return clock == null ? new VectorClock() : new VectorClock(clock);
    }

    public void put(final String key, final VectorClock clock) {
        // Copied, so later changes to the caller's clock never reach the stored one.
        storage.put(key, new VectorClock(clock));
    }

    public void remove(final String key) {
        storage.remove(key);
    }

    public ImmutableSet<String> keys() {
        // A copy, so the set does not change under the caller as keys come and go.
        return ImmutableSet.copyOf(storage.keySet());
    }

    public void increment(final String key, final String nodeId) {
        // Makes the key's clock if it is missing, then counts the event on the stored instance.
        getClock(key).increment(nodeId);
    }

    /**
     * Counts an event of the node on the key's clock, and answers a copy of the result.
     */
    public VectorClock incrementAndGet(final String key, final String nodeId) {
        final VectorClock clock = getClock(key);
        clock.increment(nodeId);
        // The caller gets a copy it can send on, and later increments do not show in it.
        return new VectorClock(clock);
    }
}
