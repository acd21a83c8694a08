/*
 * Exercises the batched add tasks against a real TopicTreeAdder, using repeat adds to tell whether
 * an entry is already stored. The plain task adds each subscription of a request under its own
 * topic. The replicate task adds them only under the replica topic for its index. Busy, timeout
 * and failure signals are checked through the future returned by start. Requests must reject a
 * null subscriber or list.
 */
package topictree.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.message.Topic;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import subscription.Subscription;
import topictree.ReplicaTopicMapper;
import topictree.TopicTreeAdder;
import topictree.request.TopicTreeBatchedAddRequest;
import topictree.request.TopicTreeReplicateBatchedAddRequest;

class TopicTreeBatchedAddTaskTest {

    private static final Subscription SHARED = new Subscription(new Topic("sensors/+/temperature"), (byte) 1, "group");
    private static final Subscription PLAIN = new Subscription(new Topic("alerts/#"), (byte) 2, null);
    private static final ImmutableList<Subscription> BATCH = ImmutableList.of(SHARED, PLAIN);

    /**
     * Adds the same subscription again for the same client. The assertions read false as "already
     * stored unchanged" and true as a new or changed entry.
     */
    private static boolean addAgain(final TopicTreeAdder tree, final Subscription subscription) throws Exception {
        return tree.add("client", subscription.getTopic(), subscription.getQos(), subscription.getSharedName()).get();
    }

    @Test
    void batchIsAddedToTheTree() throws Exception {
        final TopicTreeAdder tree = new TopicTreeAdder();
        // A successful batch completes its future with a null value.
        assertNull(new TopicTreeBatchedAddTask(tree).start(new TopicTreeBatchedAddRequest("client", BATCH)).get());
        assertFalse(addAgain(tree, SHARED));
        assertFalse(addAgain(tree, PLAIN));
        // The same client and topic with QoS 0 instead of 2 returns true, so the stored entry
        // depends on QoS, not just on client and topic.
        assertTrue(tree.add("client", PLAIN.getTopic(), (byte) 0, null).get());
    }

    @Test
    void replicateBatchIsAddedUnderTheReplicaTopics() throws Exception {
        final TopicTreeAdder tree = new TopicTreeAdder();
        // Index 3 is given both to the task and to ReplicaTopicMapper below, so the checks look at
        // the exact replica topics the task wrote.
        new TopicTreeReplicateBatchedAddTask(tree, 3).start(new TopicTreeReplicateBatchedAddRequest("client", BATCH)).get();
        for (final Subscription subscription : BATCH) {
            final String topic = subscription.getTopic().getTopic();
            assertFalse(tree.addReplica("client", subscription.getTopic(), ReplicaTopicMapper.getReplicaTopic(topic, 3), subscription.getQos(), subscription.getSharedName()).get());
            // Index 4 was never used, so adding there reports true, which shows the task wrote
            // only under its own index.
            assertTrue(tree.addReplica("client", subscription.getTopic(), ReplicaTopicMapper.getReplicaTopic(topic, 4), subscription.getQos(), subscription.getSharedName()).get());
        }
        // True here shows the replicate task put nothing under the plain, non-replica topic.
        assertTrue(addAgain(tree, SHARED));
    }

    @Test
    void busyResendsTheBatchLater() throws Exception {
        final AtomicInteger adds = new AtomicInteger();
        final TopicTreeAdder tree = new TopicTreeAdder() {
            @Override
            public ListenableFuture<Boolean> add(final String subscriber, final Topic topic, final byte qos, final String sharedName) {
                adds.incrementAndGet();
                return super.add(subscriber, topic, qos, sharedName);
            }
        };
        final TopicTreeBatchedAddTask task = new TopicTreeBatchedAddTask(tree);
        task.start(new TopicTreeBatchedAddRequest("client", BATCH)).get();
        // Right after onBusy the count is still 2, one add per subscription from the first pass.
        // After the wait it is 4, so the resend is delayed and replays the whole batch once.
        task.onBusy();
        assertEquals(2, adds.get());
        // The sleep has to outlast the task's resend delay, or the second count is read too early.
        Thread.sleep(500);
        assertEquals(4, adds.get());
    }

    @Test
    void failedAddTimeoutAndFailureFailTheResult() {
        final TopicTreeAdder failing = new TopicTreeAdder() {
            @Override
            public ListenableFuture<Boolean> add(final String subscriber, final Topic topic, final byte qos, final String sharedName) {
                // Every add fails at once, and the batch future fails with this same exception as
                // its cause.
                return Futures.immediateFailedFuture(new IllegalStateException("tree full"));
            }
        };
        final ExecutionException failed = assertThrows(ExecutionException.class,
                () -> new TopicTreeBatchedAddTask(failing).start(new TopicTreeBatchedAddRequest("client", ImmutableList.of(PLAIN))).get());
        assertEquals("tree full", failed.getCause().getMessage());

        final TopicTreeBatchedAddTask timedOut = new TopicTreeBatchedAddTask(new TopicTreeAdder());
        // onTimeout is called before start, yet the later start still fails with a
        // TimeoutException cause, so the timed-out state carries into start.
        timedOut.onTimeout();
        assertInstanceOf(TimeoutException.class, assertThrows(ExecutionException.class, () -> timedOut.start(new TopicTreeBatchedAddRequest("client", BATCH)).get()).getCause());

        final TopicTreeReplicateBatchedAddTask failure = new TopicTreeReplicateBatchedAddTask(new TopicTreeAdder(), 1);
        // As with the timeout, a failure signalled before start makes the replicate task's result
        // fail.
        failure.onFailure();
        assertThrows(ExecutionException.class, () -> failure.start(new TopicTreeReplicateBatchedAddRequest("client", BATCH)).get());
    }

    @Test
    void batchedAddRequestRefusesNulls() {
        // Both the subscriber and the subscription list are checked while the request is being
        // constructed.
        assertThrows(NullPointerException.class, () -> new TopicTreeBatchedAddRequest(null, BATCH));
        assertThrows(NullPointerException.class, () -> new TopicTreeBatchedAddRequest("client", null));
    }
}
