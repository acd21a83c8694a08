package store;

import bucket.BucketUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import config.ConfigurationService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
    private final Map<Integer, Map<AttributeKey, StoredAttribute>> buckets = new ConcurrentHashMap<>();

    @Inject
    public LocalAttributeStore(final ConfigurationService configurationService) {
        this.bucketCount = configurationService.getInt("persistence.bucket.count");
    }

    private Map<AttributeKey, StoredAttribute> bucket(final int bucket) {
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
        final StoredAttribute stored = bucket(bucket).get(key);
        if (stored == null || stored.getTimestamp() > timestamp) {
            return null;
        }
        return bucket(bucket).remove(key);
    }

    /**
     * A snapshot of the group, from the bucket of its primary key.
     */
    public AttributeSnapshot getAll(final AttributeGroupKey groupKey) {
        return new AttributeSnapshot(getValues(groupKey, BucketUtil.getBucket(groupKey.getPrimaryKey(), bucketCount)));
    }

    public ImmutableSet<AttributeValue> getValues(final AttributeGroupKey groupKey, final int bucket) {
        final ImmutableSet.Builder<AttributeValue> values = ImmutableSet.builder();
        for (final Map.Entry<AttributeKey, StoredAttribute> entry : bucket(bucket).entrySet()) {
            if (entry.getKey().getGroupKey().equals(groupKey)) {
                values.add(new AttributeValue(entry.getKey().getName(), entry.getValue().getValue(), entry.getValue().getTimestamp()));
            }
        }
        return values.build();
    }

    /**
     * Replaces the group's entries by the given group's values.
     */
    public void putGroup(final AttributeGroupKey groupKey, final AttributeGroup group, final int bucket) {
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
            if (entry.getValue().getTimestamp() < timestamp) {
                emptied.add(entry.getKey().getGroupKey().getPrimaryKey());
                entries.remove();
            }
        }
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
        final Set<AttributeGroupKey> groupKeys = new LinkedHashSet<>();
        for (final AttributeKey key : bucket(bucket).keySet()) {
            if (key.getGroupKey().getScope().equals(scope) && cursor.add(key.getGroupKey())) {
                groupKeys.add(key.getGroupKey());
            }
        }
        final ImmutableList.Builder<AttributeGroup> groups = ImmutableList.builder();
        for (final AttributeGroupKey groupKey : groupKeys) {
            groups.add(new AttributeGroup(groupKey, getValues(groupKey, bucket)));
        }
        return groups.build();
    }
}
