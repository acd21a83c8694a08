package persistence.attribute;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.services.OptionalAttribute;

import persistence.AttributeScope;
import request.ReplicateBatchRequest;
import results.ResultCollector;

/**
 * The calls a user of the attribute store makes on a node; a node that does not own a key
 * forwards the call to the owner.
 */
public interface AttributeService {

    /**
     * The node joins its cluster.
     */
    ListenableFuture<Void> start();

    /**
     * Takes no timestamp or overwrite flag, unlike getOptionalAttribute.
     */
    ListenableFuture<Void> putAttribute(AttributeKey attributeKey, byte[] value);

    /**
     * A plain read; unlike getAttributeBytes, it removes nothing.
     */
    ListenableFuture<byte[]> getAttributeValue(AttributeKey attributeKey);

    ListenableFuture<AttributeSnapshot> getAttributes(AttributeGroupKey attributeGroupKey);

    /**
     * A consuming read: the value is removed, and the removal is replicated.
     */
    ListenableFuture<byte[]> getAttributeBytes(AttributeKey attributeKey);

    /**
     * Writes the value when the owner allows it, and answers the previous value and whether it
     * was replaced.
     */
    ListenableFuture<OptionalAttribute> getOptionalAttribute(AttributeKey attributeKey, byte[] value, long timestamp, boolean overwrite);

    /**
     * Adds a ReplicateBatchRequest of the scope's groups not yet handed out on the collector.
     */
    ListenableFuture<ResultCollector<ReplicateBatchRequest>> replicateAttributeBatch(AttributeScope scope, ResultCollector<ReplicateBatchRequest> collector);

    ListenableFuture<Void> removeAllAttributes(AttributeScope scope);

    /**
     * Drops the bucket's entries older than the clock with their clocks, and inserts the keys into
     * the bucket's remaining clocks.
     */
    ListenableFuture<Void> addKeysToBucket(long clock, ImmutableList<String> keys, int bucket);
}
