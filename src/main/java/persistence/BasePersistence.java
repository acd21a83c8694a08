package persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import bucket.BucketUtil;
import context.PersistenceContext;
import metrics.StoreMetrics;
import operation.AsyncOperation;
import store.LocalAttributeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster side of a persistence: it joins the node to its cluster, names the node that owns a
 * key and sends requests to the replicas.
 *
 * @param <S> the type of the snapshots the persistence answers
 */
public abstract class BasePersistence<S> {

    private static final Logger log = LoggerFactory.getLogger(BasePersistence.class);

    /**
     * Sends requests to the nodes of the cluster.
     */
    protected final PersistenceContext sender;

    protected BasePersistence(final PersistenceContext persistenceContext, final StoreMetrics metrics, final Class<S> snapshotType) {
        this.sender = persistenceContext;
    }

    /**
     * The node joins its cluster; the store and partitions are ready once they are made.
     */
    protected ListenableFuture<Void> startPersistence(final LocalAttributeStore localStore, final Partitioner partitioner) {
        // join runs on the caller's thread, so the future this method returns is already done.
        sender.join();
        log.debug("The {} persistence of node {} joined the cluster", getPersistenceName(), sender.getNodeId());
        return Futures.immediateFuture(null);
    }

    /**
     * The id of the node that owns the key; every node of the cluster names the same one.
     */
    protected String resolveNode(final String key) {
        final ImmutableList<String> nodeIds = sender.getNodeIds();
        // Every node names the same owner only while all nodes hold the same ids in the same
        // order. For example, a key in bucket 2 among 3 nodes goes to the third id.
        return nodeIds.get(BucketUtil.getBucket(key, nodeIds.size()));
    }

    /**
     * Sends the request to the getReplicaCount() nodes that follow this one, fewer when the
     * cluster is smaller.
     *
     * @return one operation per node
     */
    protected ImmutableList<AsyncOperation> sendToReplicas(final Object request) {
        final ImmutableList<String> nodeIds = sender.getNodeIds();
        final int self = nodeIds.indexOf(sender.getNodeId());
        final ImmutableList.Builder<AsyncOperation> operations = ImmutableList.builder();
        // The cap of size - 1 keeps the node from sending to itself. With 3 nodes and a replica
        // count of 5, only the 2 others get the request; with 1 node, none do.
        for (int i = 1; i <= Math.min(getReplicaCount(), nodeIds.size() - 1); i++) {
            // The index wraps past the end, so the node at index 2 of 3 sends to indexes 0 and 1.
            operations.add(sender.send(request, nodeIds.get((self + i) % nodeIds.size()), Void.class));
        }
        return operations.build();
    }

    protected abstract String getPersistenceName();

    protected abstract int getReplicaCount();
}
