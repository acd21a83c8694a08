/*
 * Replica variant of the batched add task: for each subscription it maps the topic to a replica
 * topic for this task's replicaId and calls adder.addReplica with the subscriber, both the
 * original and the replica topic, the QoS and the shared name. Control flow matches the plain
 * batched add: execute, onRedirect, onRetry and the runnable that onBusy passes to retryLater all
 * call sendBatch, and resultFuture receives the combined add futures.
 */
package topictree.batch;

import subscription.Subscription;

import topictree.ReplicaTopicMapper;
import topictree.TopicTreeAdder;
import topictree.request.TopicTreeReplicateBatchedAddRequest;
import futures.ListenableFutures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import task.AbstractRequestTask;

public class TopicTreeReplicateBatchedAddTask extends AbstractRequestTask<Void, TopicTreeReplicateBatchedAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(TopicTreeReplicateBatchedAddTask.class);

    private final TopicTreeAdder adder;
    /**
     * Fixed at construction and applied to every subscription on every run, so one task instance
     * targets a single replica.
     */
    private final int replicaId;

    public TopicTreeReplicateBatchedAddTask(final TopicTreeAdder adder, final int replicaId){
        this.adder = adder;
        this.replicaId = replicaId;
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

    private void sendBatch() {
        final ImmutableList.Builder<ListenableFuture<Boolean>> addFutures = ImmutableList.builder();

        for(final Subscription subscription : request.getSubscriptions()){
            // The mapper receives the topic's string form and the replicaId; the resulting replica
            // topic is passed alongside the original Topic object, not in place of it.
            String replicaTopic = ReplicaTopicMapper.getReplicaTopic(
                    subscription.getTopic().getTopic(), replicaId);
            addFutures.add(adder.addReplica(
                    request.getSubscriber(), subscription.getTopic(), replicaTopic,
                    subscription.getQos(), subscription.getSharedName()));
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
        log.trace("Topic Tree Replicate Batched Add request timeout.");
        finishWithTimeout(Void.class);
    }

    @Override
    public void onFailure() {
        finishWithFailure(Void.class);
    }
}
