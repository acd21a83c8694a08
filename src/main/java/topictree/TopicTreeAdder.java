package topictree;

import subscription.Subscription;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.message.Topic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The topic tree: each topic holds one subscription per subscriber.
 */
public class TopicTreeAdder {

    private final Map<String, Map<String, Subscription>> subscriptionsByTopic = new ConcurrentHashMap<>();

    /**
     * Stores the subscriber's subscription under its topic; answers true when it is new or
     * changed, false when the same one is already there.
     */
    public ListenableFuture<Boolean> add(final String subscriber, final Topic topic, final byte qos, @Nullable final String sharedName) {
        return store(topic.getTopic(), subscriber, new Subscription(topic, qos, sharedName));
    }

    /**
     * Like add, with the subscription stored under the replica topic.
     */
    public ListenableFuture<Boolean> addReplica(final String subscriber, final Topic topic, final String replicaTopic, final byte qos, @Nullable final String sharedName) {
        // The subscription keeps the original topic; only the map key is the replica topic.
        return store(replicaTopic, subscriber, new Subscription(topic, qos, sharedName));
    }

    private ListenableFuture<Boolean> store(final String topic, final String subscriber, final Subscription subscription) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent adds to a new topic share
        // one inner map. put replaces any earlier subscription of the subscriber.
        final Subscription previous = subscriptionsByTopic.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(subscriber, subscription);
        // previous is null for a new subscriber and equals(null) is false, so a new subscriber
        // answers true.
        return Futures.immediateFuture(!subscription.equals(previous));
    }
}
