package results;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import persistence.attribute.AttributeGroupKey;

/**
 * Collects the results of repeated batches, with a cursor per bucket that tells which groups the
 * batches have handed out already, so the next batch continues from there.
 */
public class ResultCollector<T> {

    /**
     * A copy-on-write list, so getResults can copy it while other threads add.
     */
    private final List<T> results = new CopyOnWriteArrayList<>();
    private final Map<Integer, Set<AttributeGroupKey>> cursors = new ConcurrentHashMap<>();

    /**
     * The keys of the bucket's groups handed out so far.
     */
    public Set<AttributeGroupKey> getCursor(final int bucket) {
        // computeIfAbsent gives one concurrent set per bucket, which all callers for that bucket
        // share. An add that returns false means the group was already handed out.
        return cursors.computeIfAbsent(bucket, b -> ConcurrentHashMap.newKeySet());
    }

    public void add(final T result) {
        results.add(result);
    }

    public ImmutableList<T> getResults() {
        return ImmutableList.copyOf(results);
    }
}
