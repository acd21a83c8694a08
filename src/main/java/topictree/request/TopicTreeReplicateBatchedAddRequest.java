/*
 * Topic tree request that carries a subscriber and an immutable list of subscriptions for the
 * replica batched add. It does no null checks, so either getter returns null if null was passed to
 * the constructor.
 */
package topictree.request;

import subscription.Subscription;

import com.google.common.collect.ImmutableList;

import request.TopicTreeRequest;

public class TopicTreeReplicateBatchedAddRequest implements TopicTreeRequest {

    private final String subscriber;
    private final ImmutableList<Subscription> subscriptions;

    public TopicTreeReplicateBatchedAddRequest(String subscriber,
                                               ImmutableList<Subscription> subscriptions){
        this.subscriber = subscriber;
        this.subscriptions = subscriptions;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public ImmutableList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public String getName() {
        return "TopicTreeReplicateBatchedAddRequest";
    }
}
