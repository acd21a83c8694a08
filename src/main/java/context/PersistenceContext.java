package context;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ConcurrentMap;

import javax.inject.Provider;

import operation.AsyncOperation;
import persistence.attribute.AttributePersistence;
import request.AttributesRequest;
import request.BytesRequest;
import request.MergeDeleteRequest;
import request.MergeRequest;
import request.OptionalAttributeRequest;
import request.PutRequest;
import request.ValueRequest;

/**
 * A node's way to its cluster: the node's id, and the nodes of the cluster in this JVM, a map
 * that the modules of all its nodes share. This library has no network transport, so a request is
 * delivered in-process, by calling the target node.
 */
public class PersistenceContext {

    private final String nodeId;
    private final ConcurrentMap<String, AttributePersistence> cluster;
    private final Provider<AttributePersistence> node;

    public PersistenceContext(final String nodeId, final ConcurrentMap<String, AttributePersistence> cluster,
                              final Provider<AttributePersistence> node) {
        this.nodeId = nodeId;
        this.cluster = cluster;
        this.node = node;
    }

    /**
     * This node joins the cluster, so requests reach it.
     */
    public void join() {
        // Any node already under this id is replaced. The map keeps whatever instance node.get()
        // returns at this call.
        cluster.put(nodeId, node.get());
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * The ids of the cluster's nodes, sorted, so that every node sees the same order.
     */
    public ImmutableList<String> getNodeIds() {
        // The key set is live, so this is a snapshot and later joins are missing from it. Sorting
        // makes the order independent of the map's iteration order.
        return ImmutableList.sortedCopyOf(cluster.keySet());
    }

    /**
     * Delivers the request to the node, whose answer is of the given type.
     */
    public <T> AsyncOperation<T> send(final Object request, final String targetNodeId, final Class<T> answerType) {
        // A node that never joined, or has been replaced, is looked up afresh on every send.
        final AttributePersistence target = cluster.get(targetNodeId);
        if (target == null) {
            // An unknown node fails the returned operation instead of throwing, so callers handle
            // it like any other failed request.
            return new AsyncOperation<>(Futures.immediateFailedFuture(new IllegalStateException("Node " + targetNodeId + " is not in the cluster")), answerType);
        }
        // The target's method runs on the calling thread; only the future it returns may complete
        // later.
        return new AsyncOperation<>(deliver(request, target), answerType);
    }

    /**
     * The first matching instanceof wins, so if one request type ever extended another, the
     * subtype's test would have to come first.
     */
    private static ListenableFuture<?> deliver(final Object request, final AttributePersistence target) {
        if (request instanceof PutRequest put) {
            return target.putAttribute(put.getKey(), put.getValue());
        }
        if (request instanceof ValueRequest value) {
            return target.getLocalAttributeValue(value.getKey());
        }
        if (request instanceof AttributesRequest attributes) {
            return target.getLocalAttributes(attributes.getGroupKey());
        }
        if (request instanceof BytesRequest bytes) {
            return target.getAttributeValueAsync(bytes.getKey());
        }
        if (request instanceof OptionalAttributeRequest optional) {
            return target.putAndGetOptional(optional.getKey(), optional.getValue(), optional.getTimeSource());
        }
        if (request instanceof MergeRequest merge) {
            return target.mergeAttribute(merge.getKey(), merge.getValue(), merge.getTimestamp(), merge.getVectorClock());
        }
        if (request instanceof MergeDeleteRequest delete) {
            return target.deleteAttributeByClock(delete.getKey(), delete.getTimestamp(), delete.getVectorClock());
        }
        // An unhandled request type fails the future instead of throwing at the caller.
        return Futures.immediateFailedFuture(new IllegalArgumentException("No node answers a " + request.getClass().getSimpleName()));
    }
}
