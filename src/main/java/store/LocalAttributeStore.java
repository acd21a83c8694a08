package store;

import bucket.BucketUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import config.ConfigurationService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import persistence.AttributeScope;
import persistence.attribute.AttributeGroup;
import persistence.attribute.AttributeGroupKey;
import persistence.attribute.AttributeKey;
import persistence.attribute.AttributeSnapshot;
import persistence.attribute.AttributeValue;
import persistence.attribute.StoredAttribute;

/**
 * A node's attributes in memory, by bucket, each keyed by its group key and name. A bucket is
 * only used from its partition's thread.
 */
@Singleton
public class LocalAttributeStore {

    private final int bucketCount;
    /**
     * The outer map is concurrent because several partition threads make buckets. Each inner
     * LinkedHashMap is not, and relies on only one thread using a bucket.
     */
    private final Map<Integer, Map<AttributeKey, StoredAttribute>> buckets = new ConcurrentHashMap<>();

    @Inject
    public LocalAttributeStore(final ConfigurationService configurationService) {
        // Must match the partitioner's bucket count, or getAll reads a different bucket from the
        // one the writes went to.
        this.bucketCount = configurationService.getInt("persistence.bucket.count");
    }

    private Map<AttributeKey, StoredAttribute> bucket(final int bucket) {
        // Insertion order, so getGroups hands out groups in the order they were first written.
        return buckets.computeIfAbsent(bucket, b -> new LinkedHashMap<>());
    }

    @Nullable
    public StoredAttribute get(final AttributeKey key, final int bucket) {
        return bucket(bucket).get(key);
    }

    public void put(final AttributeKey key, final byte[] value, final long timestamp, final int bucket) {
        bucket(bucket).put(key, new StoredAttribute(value, timestamp));
    }

    /**
     * Removes the attribute unless it was written after the timestamp.
     *
     * @return what the removed attribute held, or null when nothing was removed
     */
    @Nullable
    public StoredAttribute remove(final AttributeKey key, final long timestamp, final int bucket) {
        final Map<AttributeKey, StoredAttribute> entries = bucket(bucket);
        final StoredAttribute stored = entries.get(key);
        // A later write wins: a removal at 100 keeps an entry written at 101 but removes one
        // written at 100.
        if (stored == null || stored.getTimestamp() > timestamp) {
            return null;
        }
        return entries.remove(key);
    }

    /**
     * A snapshot of the group, from the bucket of its primary key.
     */
    public AttributeSnapshot getAll(final AttributeGroupKey groupKey) {
        // Takes the bucket from the primary key, as Partitioner.executeForKey does, so the read
        // looks where the writes landed.
        return new AttributeSnapshot(getValues(groupKey, BucketUtil.getBucket(groupKey.getPrimaryKey(), bucketCount)));
    }

    public ImmutableSet<AttributeValue> getValues(final AttributeGroupKey groupKey, final int bucket) {
        final ImmutableSet.Builder<AttributeValue> values = ImmutableSet.builder();
        for (final Map.Entry<AttributeKey, StoredAttribute> entry : bucket(bucket).entrySet()) {
            // Scans the whole bucket, so the cost grows with the bucket's size, not the group's.
            if (entry.getKey().getGroupKey().equals(groupKey)) {
                values.add(value(entry));
            }
        }
        return values.build();
    }

    private static AttributeValue value(final Map.Entry<AttributeKey, StoredAttribute> entry) {
        return new AttributeValue(entry.getKey().getName(), entry.getValue().getValue(), entry.getValue().getTimestamp());
    }

    /**
     * Replaces the group's entries by the given group's values.
     */
    public void putGroup(final AttributeGroupKey groupKey, final AttributeGroup group, final int bucket) {
        // Entries of the group that are missing from the new values are removed, so the bucket
        // ends up with exactly the given set.
        bucket(bucket).keySet().removeIf(key -> key.getGroupKey().equals(groupKey));
        for (final AttributeValue value : group.getValues()) {
            put(new AttributeKey(groupKey, value.getName()), value.getValue(), value.getTimestamp(), bucket);
        }
    }

    /**
     * Removes the bucket's entries written before the timestamp.
     *
     * @return the primary keys that the removal left with no entry
     */
    public ImmutableSet<String> removeOlderThan(final long timestamp, final int bucket) {
        final Set<String> emptied = new HashSet<>();
        final Iterator<Map.Entry<AttributeKey, StoredAttribute>> entries = bucket(bucket).entrySet().iterator();
        while (entries.hasNext()) {
            final Map.Entry<AttributeKey, StoredAttribute> entry = entries.next();
            // Strictly older, so an entry stamped exactly at the timestamp stays; remove, by
            // contrast, takes that entry.
            if (entry.getValue().getTimestamp() < timestamp) {
                // Noted before removal; the second pass takes back the keys that still have an
                // entry.
                emptied.add(entry.getKey().getGroupKey().getPrimaryKey());
                entries.remove();
            }
        }
        // A primary key counts as emptied only if no entry with that key is left in any scope. For
        // example, if a/k is removed but b/k stays, k is not returned.
        for (final AttributeKey key : bucket(bucket).keySet()) {
            emptied.remove(key.getGroupKey().getPrimaryKey());
        }
        return ImmutableSet.copyOf(emptied);
    }

    /**
     * Removes the scope's entries of the bucket.
     *
     * @return the primary keys of the removed entries
     */
    public ImmutableSet<String> removeAll(final AttributeScope scope, final int bucket) {
        final ImmutableSet.Builder<String> removed = ImmutableSet.builder();
        final Iterator<AttributeKey> keys = bucket(bucket).keySet().iterator();
        while (keys.hasNext()) {
            final AttributeKey key = keys.next();
            if (key.getGroupKey().getScope().equals(scope)) {
                // The builder drops duplicates, so a key with several entries appears once.
                removed.add(key.getGroupKey().getPrimaryKey());
                keys.remove();
            }
        }
        return removed.build();
    }

    /**
     * The scope's groups of the bucket that the cursor does not hold yet; they are added to it.
     */
    public ImmutableList<AttributeGroup> getGroups(final AttributeScope scope, final int bucket, final Set<AttributeGroupKey> cursor) {
        final Map<AttributeGroupKey, ImmutableSet.Builder<AttributeValue>> valuesOfGroup = new LinkedHashMap<>();
        for (final Map.Entry<AttributeKey, StoredAttribute> entry : bucket(bucket).entrySet()) {
            final AttributeGroupKey groupKey = entry.getKey().getGroupKey();
            // Once a group is in the map, its later entries join it without touching the cursor. A
            // new group joins only if it is in the scope and newly added to the cursor, so a group
            // already handed out is skipped whole. The cursor is marked here, before the batch is
            // built.
            if (valuesOfGroup.containsKey(groupKey) || (groupKey.getScope().equals(scope) && cursor.add(groupKey))) {
                valuesOfGroup.computeIfAbsent(groupKey, k -> ImmutableSet.builder()).add(value(entry));
            }
        }
        final ImmutableList.Builder<AttributeGroup> groups = ImmutableList.builder();
        for (final Map.Entry<AttributeGroupKey, ImmutableSet.Builder<AttributeValue>> group : valuesOfGroup.entrySet()) {
            groups.add(new AttributeGroup(group.getKey(), group.getValue().build()));
        }
        return groups.build();
    }
}
