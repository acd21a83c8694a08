/*
 * Stores attributes per primary key across a cluster and tracks one vector clock per primary key
 * in a clock store. Each public call first asks resolveNode for the owner of the primary key: the
 * local node does the work itself, and any other node gets a request through sender whose reply is
 * turned back by a mapper given this instance. Writes and removals on the owner run inside a
 * partitioner callback for the key, bump the local node's clock entry, and are then sent to
 * replicas without being awaited. The replica-side handlers compare the incoming clock with the
 * stored one: an older or equal clock is dropped, a strictly newer one replaces local state, and a
 * concurrent one is settled per attribute by timestamp before the clocks are merged. The clock
 * store is shared by every operation, by bucket maintenance and by batch replication.
 */
package persistence.attribute;

import operation.AsyncOperation;

import mapper.AttributesMapper;
import mapper.BytesMapper;
import mapper.DeleteMapper;
import mapper.OptionalAttributeMapper;
import mapper.ReplicaMapper;
import mapper.ValueMapper;
import mapper.VoidMapper;

import futures.ListenableFutures;

import annotations.ServiceComponent;
import bucket.BucketUtil;
import cluster.ClusterConfig;
import cluster.NodeIdProvider;
import config.ConfigurationService;
import context.PersistenceContext;
import executor.ExecutorQualifier;
import inject.StoreQualifier;
import metrics.StoreMetrics;
import request.AttributesRequest;
import request.BytesRequest;
import request.MergeDeleteRequest;
import request.MergeRequest;
import request.OptionalAttributeRequest;
import request.PutRequest;
import request.ReplicateBatchRequest;
import request.ReplicationItem;
import request.ValueRequest;
import results.ResultCollector;
import store.LocalAttributeStore;
import vectorclock.VectorClock;
import vectorclock.VectorClockComparator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.services.OptionalAttribute;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.AttributeScope;
import persistence.BasePersistence;
import persistence.ClockStorage;
import persistence.ClockStore;
import persistence.PartitionService;
import persistence.Partitioner;

/**
 * Acts both as the service callers use and as the listener that applies merge and delete requests
 * coming from other nodes.
 */
@ServiceComponent
public class AttributePersistence extends BasePersistence<AttributeSnapshot> implements AttributeService, AttributeListener {

    private static final Logger log = LoggerFactory.getLogger(AttributePersistence.class);

    private final LocalAttributeStore localStore;
    private final Partitioner partitioner;
    private final VectorClockComparator clockComparator;
    /**
     * Built in the constructor around the injected storage. Apart from getClockCount, it is only
     * read or changed inside partitioner callbacks in this class.
     */
    private final ClockStore clockStore;
    private final NodeIdProvider nodeIdProvider;
    /**
     * Read once from cluster configuration and reported to the base class through getReplicaCount.
     */
    private final int replicaCount;
    /**
     * Passed to BucketUtil so addKeysToBucket can tell which clock keys fall into the bucket being
     * processed.
     */
    private final int bucketCount;
    /**
     * Package-private so ListCopyFunction can submit copy tasks to it. It also runs the
     * batch-replication join callback and the join in removeAllAttributes.
     */
    final ListeningExecutorService executor;

    @Inject
    AttributePersistence(final LocalAttributeStore localStore, final PartitionService partitionService,
                         final @StoreQualifier PersistenceContext persistenceContext,
                         final StoreMetrics metrics,
                         final VectorClockComparator clockComparator, final ClockStorage clockStorage,
                         final NodeIdProvider nodeIdProvider, final ClusterConfig clusterConfig,
                         final ConfigurationService configurationService,
                         final @ExecutorQualifier ListeningExecutorService executor) {
        super(persistenceContext, metrics, AttributeSnapshot.class);
        this.localStore = localStore;
        this.partitioner = partitionService.getPartitioner();
        this.clockComparator = clockComparator;
        this.clockStore = new ClockStore(clockStorage);
        this.nodeIdProvider = nodeIdProvider;
        this.replicaCount = clusterConfig.getConfiguration().getReplication().getReplicaCount();
        this.executor = executor;
        // Read once here, so the stored int stays fixed for the life of this instance.
        this.bucketCount = configurationService.getInt("persistence.bucket.count");
    }

    /**
     * Startup is handed to the base class together with this persistence's local store and
     * partitioner.
     */
    @Override
    public ListenableFuture<Void> start() {
        return super.startPersistence(localStore, partitioner);
    }

    /**
     * Runs in the context of one bucket. First the local store drops entries older than the given
     * clock value for the bucket passed as id, and the clocks of the keys it returns are removed
     * so they do not outlive their data. Then each remaining clock key in that same bucket has
     * every given key inserted into its clock.
     */
    @Override
    public ListenableFuture<Void> addKeysToBucket(final long clock, final ImmutableList<String> keys, final int bucket) {
        return partitioner.executeForBucket(bucket, new PartitionService.PartitionCallback<Void>() {

            @Override
            public Void execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {

                //Remove the clocks of the keys returned by the local store
                final ImmutableSet<String> oldKeys = localStore.removeOlderThan(clock, id);
                for (final String key : oldKeys) {
                    clockStore.remove(key);
                }

                for (final String key : clockStore.keys()) {
                    // Only clock keys whose bucket, computed with the configured bucketCount,
                    // equals the callback id are changed. For example, with a bucketCount of 4, a
                    // key that maps to bucket 2 is updated only when id is 2.
                    if (BucketUtil.getBucket(key, bucketCount) == id) {
                        for (final String keyToInsert : keys) {
                            clockStore.getClock(key).insert(keyToInsert);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * The owner writes through putAndGetOptional using the system time source, and the result is
     * reduced to Void. Any other node sends a PutRequest to the owner. An exception thrown while
     * resolving or sending is returned as a failed future instead of being thrown.
     */
    @Override
    public ListenableFuture<Void> putAttribute(final AttributeKey attributeKey, final byte[] value) {
        try {
            final String nodeId = resolveNode(attributeKey.getGroupKey().getPrimaryKey());
            if (nodeIdProvider.getNodeId().equals(nodeId)) {
                return ListenableFutures.asVoid(putAndGetOptional(attributeKey, value, TimeSource.SYSTEM));
            }
            return sender.send(new PutRequest(attributeKey, value), nodeId, Void.class).map(new VoidMapper(this));
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Unlike the other lookups, this one does not compare the resolved node with the local node
     * id. It always sends an OptionalAttributeRequest through sender, carrying the caller's value,
     * timestamp and overwrite flag.
     */
    @Override
    public ListenableFuture<OptionalAttribute> getOptionalAttribute(final AttributeKey attributeKey, final byte[] value, final long timestamp, final boolean overwrite) {
        try {
            final String nodeId = resolveNode(attributeKey.getGroupKey().getPrimaryKey());
            return sender.send(new OptionalAttributeRequest(attributeKey, value, timestamp, overwrite), nodeId, OptionalAttribute.class).map(new OptionalAttributeMapper(this));
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * A conditional write on the owner. Inside the key's callback there are three cases: with no
     * stored entry it writes and reports (null, true); when the time source allows overwriting the
     * stored timestamp it writes and reports the old value with true; otherwise it reports (null,
     * false) and leaves the store alone. Only the two writing branches increment the clock and
     * return it. The null clock of the third branch is what stops replication below.
     */
    @Override
    public ListenableFuture<OptionalAttribute> putAndGetOptional(final AttributeKey attributeKey, final byte[] value, final TimeSource timeSource) {
        try {
            // The timestamp is taken once, before the callback runs, so the local store and the
            // replicated MergeRequest carry the same time.
            final long timestamp = timeSource.now();
            final SettableFuture<OptionalAttribute> resultFuture = SettableFuture.create();
            // Carries the callback's outcome across threads, because the callback's own return
            // value is the vector clock.
            final AtomicReference<OptionalAttribute> ref = new AtomicReference<>();
            final String primaryKey = attributeKey.getGroupKey().getPrimaryKey();
            final ListenableFuture<VectorClock> future = partitioner.executeForKey(primaryKey, new PartitionService.PartitionCallback<VectorClock>() {
                @Override
                public VectorClock execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    //check for an existing value
                    final StoredAttribute storedAttribute = localStore.get(attributeKey, id);
                    if (storedAttribute == null) {
                        localStore.put(attributeKey, value, timestamp, id);
                        ref.set(new OptionalAttribute(null, true));
                        return clockStore.incrementAndGet(primaryKey, nodeIdProvider.getNodeId());
                    } else if (timeSource.allowsOverwrite(storedAttribute.getTimestamp())) {
                        localStore.put(attributeKey, value, timestamp, id);
                        ref.set(new OptionalAttribute(storedAttribute.getValue(), true));
                        return clockStore.incrementAndGet(primaryKey, nodeIdProvider.getNodeId());
                    }
                    ref.set(new OptionalAttribute(null, false));
                    return null;
                }
            });
            ListenableFutures.addCallback(future, new FutureCallback<VectorClock>() {
                @Override
                public void onSuccess(@Nullable final VectorClock result) {
                    // The caller's future completes as soon as the local write is done.
                    // Replication starts afterwards and is not awaited, so its outcome does not
                    // affect the future returned here.
                    resultFuture.set(ref.get());
                    if (result != null) {
                        ListenableFutures.fireAndForget(putAttributes(attributeKey, value, timestamp, result));
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    // Any failure inside the partition callback reaches the caller here, and no
                    // replication is attempted.
                    resultFuture.setException(t);
                }

            });
            return resultFuture;
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Builds one MergeRequest, sends it to the replicas picked by the base class, and maps each
     * reply through ReplicaMapper. The returned future is whatever ListenableFutures.allAsVoid
     * makes of all of them.
     */
    @Override
    public ListenableFuture<Void> putAttributes(final @NotNull AttributeKey key, final @NotNull byte[] value, final long timestamp, final @NotNull VectorClock vectorClock) {
        try {

            final ImmutableList<AsyncOperation> futures = sendToReplicas(new MergeRequest(key, value, timestamp, vectorClock));
            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
            for (final AsyncOperation op : futures) {
                builder.add(op.map(new ReplicaMapper(this)));
            }
            return ListenableFutures.allAsVoid(builder.build());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Applies a MergeRequest on a replica by comparing the incoming clock with the stored clock
     * for the primary key. A clock that is before or equal is ignored. A strictly newer one
     * replaces the value and is stored unchanged. Concurrent clocks fall through to resolution by
     * timestamp.
     */
    @Override
    public ListenableFuture<Void> mergeAttribute(final AttributeKey key, final byte[] value, final long timestamp, final VectorClock vectorClock) {
        try {
            final String primaryKey = key.getGroupKey().getPrimaryKey();
            return partitioner.executeForKey(primaryKey,
                    new PartitionService.PartitionCallback<Void>() {
                        @Override
                        public Void execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                            final VectorClock currentClock = clockStore.getClock(primaryKey);
                            if (clockComparator.isBefore(vectorClock, currentClock) || vectorClock.equals(currentClock)) {
                                //Do not save outdated value!
                                return null;
                            }
                            if (clockComparator.isBefore(currentClock, vectorClock)) {
                                //Overwrite local value
                                localStore.put(key, value, timestamp, id);
                                clockStore.put(primaryKey, vectorClock);
                                return null;
                            }
                            //Conflict: The current value for the key was written concurrently.

                            //Resolve conflict
                            log.trace("Conflict on attribute store for primary key {}. Local vector clock={}, request vector clock={}.", key.getGroupKey(), currentClock, vectorClock);

                            //Delete older entries.
                            if (deleteOlderEntries(key, timestamp, id)) {
                                // Reached only for a key with no name whose older group entries
                                // were all just removed, including a group with no entries at all.
                                // For a named key deleteOlderEntries returns false, so this write
                                // is skipped.
                                localStore.put(key, value, timestamp, id);
                            }

                            //Write only if the group entry and the stored value are older.
                            if (isOutdated(key.getGroupKey(), timestamp, id)) {
                                // Example: an incoming named attribute at timestamp 100 with a
                                // group-wide entry at 90 passes isOutdated. A stored value at 95
                                // is then replaced, while one at 100 or later is kept, since only
                                // a strictly older stamp loses.
                                final StoredAttribute storedAttribute = localStore.get(key, id);
                                if (storedAttribute == null || storedAttribute.getTimestamp() < timestamp) {
                                    localStore.put(key, value, timestamp, id);
                                }
                            }

                            // In the concurrent case the local clock absorbs the incoming clock
                            // and is saved, then the local node's entry is incremented. This
                            // happens whether or not a value was written.
                            currentClock.merge(vectorClock);
                            clockStore.put(primaryKey, currentClock);
                            clockStore.increment(primaryKey, nodeIdProvider.getNodeId());
                            return null;
                        }
                    });
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * The owner reads its own store. Any other node sends a ValueRequest to the owner, and
     * ValueMapper maps the reply.
     */
    @Override
    public ListenableFuture<byte[]> getAttributeValue(final AttributeKey attributeKey) {
        try {
            final String nodeId = resolveNode(attributeKey.getGroupKey().getPrimaryKey());
            if (nodeIdProvider.getNodeId().equals(nodeId)) {
                return getLocalAttributeValue(attributeKey);
            }
            return sender.send(new ValueRequest(attributeKey), nodeId, byte[].class).map(new ValueMapper(this));
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<byte[]> getLocalAttributeValue(final AttributeKey attributeKey) {
        try {

            // Reads without touching the clock. A missing attribute gives a future completed with
            // null rather than a failed one.
            return partitioner.executeForKey(attributeKey.getGroupKey().getPrimaryKey(), new PartitionService.PartitionCallback<byte[]>() {
                @Override
                public byte[] execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    final StoredAttribute storedAttribute = localStore.get(attributeKey, id);
                    if (storedAttribute == null) {
                        return null;
                    }
                    return storedAttribute.getValue();
                }
            });
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Follows the same owner-or-remote pattern as getAttributeValue, but fetches the whole group
     * snapshot.
     */
    @Override
    public ListenableFuture<AttributeSnapshot> getAttributes(final AttributeGroupKey attributeGroupKey) {
        try {
            final String nodeId = resolveNode(attributeGroupKey.getPrimaryKey());
            if (nodeIdProvider.getNodeId().equals(nodeId)) {
                return getLocalAttributes(attributeGroupKey);
            }
            return sender.send(new AttributesRequest(attributeGroupKey), nodeId, AttributeSnapshot.class).map(new AttributesMapper(this));
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<AttributeSnapshot> getLocalAttributes(final @NotNull AttributeGroupKey attributeGroupKey) {
        // There is no try/catch here, so an exception thrown by executeForKey itself reaches a
        // direct caller. It is caught only when this is reached through getAttributes.
        return partitioner.executeForKey(attributeGroupKey.getPrimaryKey(), new PartitionService.PartitionCallback<AttributeSnapshot>() {
            @Override
            public AttributeSnapshot execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                return localStore.getAll(attributeGroupKey);
            }
        });
    }

    /**
     * Unlike getAttributeValue, the owner path goes to getAttributeValueAsync, which removes the
     * attribute while returning its value and replicates that removal. Other nodes send a
     * BytesRequest instead.
     */
    @Override
    public ListenableFuture<byte[]> getAttributeBytes(final AttributeKey attributeKey) {
        try {
            final String nodeId = resolveNode(attributeKey.getGroupKey().getPrimaryKey());
            if (nodeIdProvider.getNodeId().equals(nodeId)) {
                return getAttributeValueAsync(attributeKey);
            }
            return sender.send(new BytesRequest(attributeKey), nodeId, byte[].class).map(new BytesMapper(this));
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Builds a single ReplicateBatchRequest covering every partition this node persists, starting
     * each partition at the collector's cursor for it. executeForAll yields one future per
     * callback. Each list is copied on executor by ListCopyFunction, then all lists are joined,
     * flattened and added to the collector, and the collector becomes the result.
     */
    @Override
    public ListenableFuture<ResultCollector<ReplicateBatchRequest>> replicateAttributeBatch(final AttributeScope scope, final @NotNull ResultCollector<ReplicateBatchRequest> collector) {
        try {
            // One timestamp is shared by every item in the batch.
            final long timestamp = System.currentTimeMillis();
            final List<ListenableFuture<ImmutableList<ReplicationItem>>> futures = partitioner.executeForAll(new PartitionService.PartitionCallback<ImmutableList<ReplicationItem>>() {

                @Override
                public ImmutableList<ReplicationItem> execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    final ImmutableList.Builder<ReplicationItem> itemsBuilder = ImmutableList.builder();
                    for (final Integer partition : partitionsToPersistence) {
                        for (final AttributeGroup attributeGroup : localStore.getGroups(scope, partition, collector.getCursor(partition))) {
                            //Give groups without clock entries an initial clock.
                            VectorClock vc = clockStore.findClock(attributeGroup.getKey().getPrimaryKey());
                            // A group whose clock has no entries gets an entry for the local node,
                            // and that clock is saved before it is sent. This way no item is
                            // replicated with an empty clock.
                            if (vc.getEntries().isEmpty()) {
                                vc.increment(nodeIdProvider.getNodeId());
                                clockStore.put(attributeGroup.getKey().getPrimaryKey(), vc);
                            }
                            itemsBuilder.add(new ReplicationItem(attributeGroup, timestamp, vc));
                        }
                    }
                    return itemsBuilder.build();
                }
            });

            final ImmutableList.Builder<ListenableFuture<ImmutableList<ReplicationItem>>> builder = ImmutableList.builder();
            for (final ListenableFuture<ImmutableList<ReplicationItem>> future : futures) {
                builder.add(Futures.transformAsync(future, new ListCopyFunction(this), executor));
            }

            // Guava's allAsList fails when any per-callback future fails, and onFailure then
            // passes that cause on to the result.
            final ListenableFuture<List<ImmutableList<ReplicationItem>>> allItemsFuture = Futures.allAsList(builder.build());
            final SettableFuture<ResultCollector<ReplicateBatchRequest>> resultFuture = SettableFuture.create();
            Futures.addCallback(allItemsFuture, new FutureCallback<List<ImmutableList<ReplicationItem>>>() {
                @Override
                public void onSuccess(final @Nullable List<ImmutableList<ReplicationItem>> items) {
                    try {
                        final ImmutableList.Builder<ReplicationItem> itemsBuilder = ImmutableList.builder();
                        // allAsList keeps the order of its input futures, so the flat batch
                        // follows the order of the executeForAll futures.
                        for (final ImmutableList<ReplicationItem> list : items) {
                            for (ReplicationItem replicationItem : list) {
                                itemsBuilder.add(replicationItem);
                            }
                        }
                        collector.add(new ReplicateBatchRequest(itemsBuilder.build()));
                        resultFuture.set(collector);
                    } catch (Exception e) {
                        // An exception from building the request or from collector.add fails the
                        // result instead of being lost inside the callback.
                        resultFuture.setException(e);
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    resultFuture.setException(t);
                }
            }, executor);
            return resultFuture;
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Clears the scope on each partition this node persists and drops the clock of every primary
     * key the store reports as removed. The per-callback futures are then joined on executor.
     */
    @Override
    public ListenableFuture<Void> removeAllAttributes(final @NotNull AttributeScope scope) {
        try {
            final List<ListenableFuture<Void>> futures = partitioner.executeForAll(new PartitionService.PartitionCallback<Void>() {
                @Override
                public Void execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    for (final Integer partition : partitionsToPersistence) {
                        for (final String primaryKey : localStore.removeAll(scope, partition)) {
                            clockStore.remove(primaryKey);//Drop the clock of each removed key
                        }
                    }
                    return null;
                }
            });
            return ListenableFutures.allAsVoidUsing(ImmutableList.copyOf(futures), executor);
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Applies a whole attribute group on a replica, using the same three-way clock test as
     * mergeAttribute.
     */
    @Override
    public ListenableFuture<Void> mergeAttributeEntries(final @NotNull AttributeGroup attributeGroup,
                                                        final long timestamp,
                                                        final @NotNull VectorClock vectorClock) {
        try {
            final AttributeGroupKey attributeGroupKey = attributeGroup.getKey();
            final String primaryKey = attributeGroupKey.getPrimaryKey();
            return partitioner.executeForKey(primaryKey, new PartitionService.PartitionCallback<Void>() {
                @Override
                public Void execute(final int id,
                                    final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    //check for conflicts
                    final VectorClock currentClock = clockStore.getClock(primaryKey);
                    if (clockComparator.isBefore(vectorClock, currentClock) || currentClock.equals(vectorClock)) {
                        //Do not save outdated value!
                        return null;
                    }
                    if (clockComparator.isBefore(currentClock, vectorClock)) {
                        //Overwrite local values
                        localStore.remove(new AttributeKey(attributeGroupKey, null), timestamp, id);
                        localStore.putGroup(attributeGroupKey, attributeGroup, id);
                        clockStore.put(primaryKey, vectorClock);
                        return null;
                    }
                    //Conflict: The current value for the key was written concurrently.
                    //Merge values

                    final ImmutableSet<AttributeValue> values = attributeGroup.getValues();
                    final UnmodifiableIterator<AttributeValue> iterator = values.iterator();

                    localStore.getValues(attributeGroupKey, id);
                    // A single value takes the same path as mergeAttribute, including
                    // deleteOlderEntries. With several values, each one is checked only against
                    // the timestamps.
                    if (values.size() == 1) {
                        //Single attribute that should be written to store.
                        //Put it only if there exists no newer attribute in the store.
                        final AttributeValue value = iterator.next();
                        final String attributeKey = value.getName();
                        final byte[] attributeValue = value.getValue();
                        final long attributeTimestamp = value.getTimestamp();

                        final AttributeKey key = new AttributeKey(attributeGroup.getKey(), attributeKey);

                        //Delete older entries.
                        if (deleteOlderEntries(key, attributeTimestamp, id)) {
                            // deleteOlderEntries acts only when the value's name is null. For a
                            // named value it returns false, so this put is skipped.
                            localStore.put(key, attributeValue, attributeTimestamp, id);
                        }
                        //Write only if the group entry and the stored value are older.
                        if (isOutdated(attributeGroup.getKey(), attributeTimestamp, id)) {
                            final StoredAttribute storedAttribute = localStore.get(key, id);
                            if (storedAttribute == null || storedAttribute.getTimestamp() < attributeTimestamp) {
                                localStore.put(key, attributeValue, attributeTimestamp, id);
                            }
                        }
                    } else {
                        //Merge each value for which the group entry is older
                        while (iterator.hasNext()) {
                            final AttributeValue value = iterator.next();
                            final long attributeTimestamp = value.getTimestamp();
                            final String attributeKey = value.getName();

                            AttributeKey key = new AttributeKey(attributeGroupKey, attributeKey);

                            // Example: values at timestamps 50 and 150 against a group-wide entry
                            // at 100. The first is skipped. The second is written only if the
                            // stored value is missing or older than 150.
                            if (isOutdated(attributeGroup.getKey(), attributeTimestamp, id)) {
                                final StoredAttribute storedAttribute = localStore.get(key, id);
                                if (storedAttribute == null || storedAttribute.getTimestamp() < attributeTimestamp) {
                                    localStore.put(key, value.getValue(), attributeTimestamp, id);
                                }
                            }
                        }
                    }
                    // Reached for every concurrent merge, including one where no value was
                    // written, so the merged and incremented clock is stored in each case.
                    currentClock.merge(vectorClock);
                    clockStore.put(primaryKey, currentClock);
                    clockStore.increment(primaryKey, nodeIdProvider.getNodeId());
                    return null;
                }
            });
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Removes an attribute and returns the value it held. The removal and the clock increment
     * happen inside the key's callback. On success the caller gets the removed value, or null if
     * there was none, and a MergeDeleteRequest with the new clock goes to the replicas without
     * being awaited.
     */
    @Override
    public ListenableFuture<byte[]> getAttributeValueAsync(final AttributeKey attributeKey) {
        try {
            final long timestamp = System.currentTimeMillis();
            // Set inside the callback before the clock is returned, so it is already complete by
            // the time onSuccess forwards it.
            final SettableFuture<byte[]> value = SettableFuture.create();
            final String primaryKey = attributeKey.getGroupKey().getPrimaryKey();
            final ListenableFuture<VectorClock> partitionerFuture = partitioner.executeForKey(primaryKey, new PartitionService.PartitionCallback<VectorClock>() {
                @Override
                public VectorClock execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    // The removal uses the timestamp taken at call time, the same one sent to the
                    // replicas, so each node compares against an identical stamp.
                    final StoredAttribute storedAttribute = localStore.remove(attributeKey, timestamp, id);
                    value.set((storedAttribute == null) ? null : storedAttribute.getValue());
                    return clockStore.incrementAndGet(primaryKey, nodeIdProvider.getNodeId());
                }
            });

            final SettableFuture<byte[]> resultFuture = SettableFuture.create();

            ListenableFutures.addCallback(partitionerFuture, new FutureCallback<VectorClock>() {
                @Override
                public void onSuccess(@Nullable final VectorClock result) {
                    resultFuture.setFuture(value);
                    ListenableFutures.fireAndForget(mergeAttributeDelete(attributeKey, timestamp, result));
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    resultFuture.setException(t);
                }

            });
            return resultFuture;
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Sends a MergeDeleteRequest to each replica picked by the base class and joins the replies,
     * mapped by DeleteMapper, into one future.
     */
    @Override
    public ListenableFuture<Void> mergeAttributeDelete(final @NotNull AttributeKey key, final long timestamp, final @NotNull VectorClock vectorClock) {
        try {
            final ImmutableList<AsyncOperation> futures = sendToReplicas(new MergeDeleteRequest(key, timestamp, vectorClock));

            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
            for (final AsyncOperation future : futures) {
                builder.add(future.map(new DeleteMapper(this)));
            }
            return ListenableFutures.allAsVoid(builder.build());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Applies a MergeDeleteRequest on a replica. It mirrors mergeAttribute, with the same clock
     * tests and timestamp rules, but removes instead of writing.
     */
    @Override
    public ListenableFuture<Void> deleteAttributeByClock(final @NotNull AttributeKey key, final long timestamp, final @NotNull VectorClock vectorClock) {
        try {
            final String primaryKey = key.getGroupKey().getPrimaryKey();
            return partitioner.executeForKey(primaryKey, new PartitionService.PartitionCallback<Void>() {

                @Override
                public Void execute(final int id, final ImmutableList<Integer> partitionsToPersistence, final int partitionId) {
                    //check for conflicts
                    final VectorClock currentClock = clockStore.getClock(primaryKey);
                    if (clockComparator.isBefore(vectorClock, currentClock) || vectorClock.equals(currentClock)) {
                        //Do not delete outdated value!
                        return null;
                    }
                    if (clockComparator.isBefore(currentClock, vectorClock)) {
                        //Overwrite local value
                        localStore.remove(key, timestamp, id);
                        clockStore.put(primaryKey, vectorClock);
                        return null;
                    }
                    //Conflict: The current clock for the key is not a direct successor.

                    //Resolve conflict
                    log.trace("Conflict on attribute delete for primary key {}. Local vector clock={}, request vector clock={}.", key.getGroupKey(), currentClock, vectorClock);

                    //Delete older entries.
                    if (deleteOlderEntries(key, timestamp, id)) {
                        // For a key with no name, this removes the group entry once every older
                        // named entry is gone. For a named key it never runs.
                        localStore.remove(key, timestamp, id);
                    }

                    //Delete only if the group entry and the stored value are older.
                    if (isOutdated(key.getGroupKey(), timestamp, id)) {
                        // A stored value with the same timestamp as the delete survives. Only a
                        // missing or strictly older value leads to the remove call.
                        final StoredAttribute storedAttribute = localStore.get(key, id);
                        if (storedAttribute == null || storedAttribute.getTimestamp() < timestamp) {
                            localStore.remove(key, timestamp, id);
                        }
                    }
                    // As in mergeAttribute, the clock is merged, saved and incremented whether or
                    // not anything was removed.
                    currentClock.merge(vectorClock);
                    clockStore.put(primaryKey, currentClock);
                    clockStore.increment(primaryKey, nodeIdProvider.getNodeId());
                    return null;
                }
            });
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * For a key without a name, removes the group's entries older than the timestamp.
     * Returns true only if every entry of the group was removed.
     */
    private boolean deleteOlderEntries(@NotNull final AttributeKey key, final long timestamp, final int id) {
        // Example: entries at 5 and 8 with timestamp 10 are both removed, giving true. Entries at
        // 5 and 12 leave one behind, giving false. An empty group gives true, because zero
        // removals equal zero entries. Each removal passes the incoming timestamp to the store,
        // not the entry's own, and a named key gives false without touching the store.
        if (key.getName() == null) {
            final AttributeGroupKey groupKey = key.getGroupKey();
            final Set<AttributeValue> oldEntries = localStore.getValues(groupKey, id);
            int count = 0;
            for (final AttributeValue attributeValue : oldEntries) {
                if (attributeValue.getTimestamp() < timestamp) {
                    localStore.remove(new AttributeKey(groupKey, attributeValue.getName()), timestamp, id);
                    count++;
                }
            }
            return count == oldEntries.size();
        }
        return false;
    }

    /**
     * True if the group has no group-wide entry or only one older than the timestamp.
     */
    private boolean isOutdated(@NotNull final AttributeGroupKey key, final long timestamp, final int id) {
        // Looks up the entry stored under the group key with no name. A stamp equal to the given
        // timestamp counts as not outdated.
        final StoredAttribute storedAttribute = localStore.get(new AttributeKey(key, null), id);
        if (storedAttribute == null || storedAttribute.getTimestamp() < timestamp) {
            return true;
        }
        return false;
    }

    /**
     * The name this persistence reports to the base class.
     */
    @Override
    protected String getPersistenceName() {
        return "attribute";
    }

    @Override
    protected int getReplicaCount() {
        // The value read from cluster configuration in the constructor.
        return replicaCount;
    }

    /**
     * Number of keys held in the clock store.
     */
    public int getClockCount() {
        // Counts the keys at the moment of the call, without going through a partition callback.
        return clockStore.keys().size();
    }
}
