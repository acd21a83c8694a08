/*
 * Topic tree request that holds one subscriber and an immutable list of subscriptions to add for
 * it in a single batch. Both arguments are null-checked at construction, so neither getter returns
 * null; an empty list is accepted.
 */
package topictree.request;

import subscription.Subscription;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.spi.annotations.NotNull;

import request.TopicTreeRequest;

public class TopicTreeBatchedAddRequest implements TopicTreeRequest {

    private final String subscriber;
    private final ImmutableList<Subscription> subscriptions;

    public TopicTreeBatchedAddRequest(@NotNull final String subscriber, @NotNull final ImmutableList<Subscription> subscriptions){
        // checkNotNull throws a NullPointerException carrying the given message, before either
        // field is assigned.
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null.");
        Preconditions.checkNotNull(subscriptions, "Subscriptions must not be null.");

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
        return "TopicTreeBatchedAddRequest";
    }

}
