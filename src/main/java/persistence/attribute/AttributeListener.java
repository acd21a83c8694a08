package persistence.attribute;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.services.OptionalAttribute;

import vectorclock.VectorClock;

/**
 * What a node does when another node's request arrives: the owner answers reads and writes and
 * pushes them to its replicas, and a replica merges what it is pushed by the clock rules.
 */
public interface AttributeListener {

    /**
     * Writes only when the time source allows it, and answers what was stored before.
     */
    ListenableFuture<OptionalAttribute> putAndGetOptional(AttributeKey attributeKey, byte[] value, TimeSource timeSource);

    ListenableFuture<Void> putAttributes(AttributeKey key, byte[] value, long timestamp, VectorClock vectorClock);

    ListenableFuture<Void> mergeAttribute(AttributeKey key, byte[] value, long timestamp, VectorClock vectorClock);

    ListenableFuture<byte[]> getLocalAttributeValue(AttributeKey attributeKey);

    ListenableFuture<AttributeSnapshot> getLocalAttributes(AttributeGroupKey attributeGroupKey);

    ListenableFuture<Void> mergeAttributeEntries(AttributeGroup attributeGroup, long timestamp, VectorClock vectorClock);

    ListenableFuture<byte[]> getAttributeValueAsync(AttributeKey attributeKey);

    /**
     * A removal pushed to a replica, which carries the clock it is merged by.
     */
    ListenableFuture<Void> mergeAttributeDelete(AttributeKey key, long timestamp, VectorClock vectorClock);

    ListenableFuture<Void> deleteAttributeByClock(AttributeKey key, long timestamp, VectorClock vectorClock);
}
