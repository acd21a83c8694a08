/*
 * Request task that adds every subscription of a batched request to the topic tree for its one
 * subscriber. execute, onRedirect, onRetry and the runnable that onBusy hands to retryLater all
 * call sendBatch, which issues one adder.add per subscription and sets resultFuture to the future
 * combining those adds; timeout and failure end the task through the base-class helpers.
 */
package topictree.batch;

import subscription.Subscription;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import task.AbstractRequestTask;
import topictree.TopicTreeAdder;
import topictree.request.TopicTreeBatchedAddRequest;
import futures.ListenableFutures;

public class TopicTreeBatchedAddTask extends AbstractRequestTask<Void, TopicTreeBatchedAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(TopicTreeBatchedAddTask.class);

    private final TopicTreeAdder adder;

    public TopicTreeBatchedAddTask(final TopicTreeAdder adder){
        this.adder = adder;
    }

    @Override
    public void onSuccess(@Nullable Void nothing) {
        resultFuture.set(nothing);
    }

    @Override
    public void execute() {
        sendBatch();
    }

    @Override
    public void onRedirect() {
        sendBatch();
    }

    /**
     * Every call builds its add futures from scratch, so a retry or redirect re-adds the whole
     * batch from the first subscription, not only the adds that did not complete.
     */
    private void sendBatch() {
        final ImmutableList.Builder<ListenableFuture<Boolean>> addFutures = ImmutableList.builder();

        for(final Subscription subscription : request.getSubscriptions()){
            addFutures.add(adder.add(request.getSubscriber(), subscription.getTopic(), subscription.getQos(), subscription.getSharedName()));
        }
        resultFuture.setFuture(ListenableFutures.combine(addFutures.build()));
    }

    @Override
    public void onBusy() {
        retryLater(new Runnable() {
            @Override
            public void run() {
                sendBatch();
            }
        });
    }

    @Override
    public void onRetry() {
        sendBatch();
    }

    @Override
    public void onTimeout() {
        log.trace("Topic Tree Batched Add request timeout.");
        finishWithTimeout(Void.class);
    }

    @Override
    public void onFailure() {
        finishWithFailure(Void.class);
    }
}
