/*
 * Tests attribute persistence as a small cluster: Guice builds each node from a module given one
 * shared map, so the nodes of one test share it. The tests cover writes, reads, one-time reads,
 * conditional writes, merges and deletes decided by vector clocks, scope removal, batch
 * replication and bucket handover. Most checks look at a node's own stored copy, which replication
 * fills in only after a delay, so a polling helper waits for it. Vector clocks are read back from
 * a replication batch.
 */
package persistence.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bucket.BucketUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Guice;
import com.hivemq.spi.services.OptionalAttribute;

import config.ConfigurationFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import persistence.AttributeScope;
import request.ReplicateBatchRequest;
import request.ReplicationItem;
import results.ResultCollector;
import vectorclock.VectorClock;
import vectorclock.VectorClockComparator;

class AttributePersistenceTest {

    private static final AttributeScope SCOPE = new AttributeScope("sessions");
    /**
     * Every node a test creates gets this map; each test instance has a new one, so tests do not
     * share nodes.
     */
    private final ConcurrentMap<String, AttributePersistence> cluster = new ConcurrentHashMap<>();
    private final VectorClockComparator comparator = new VectorClockComparator();

    /**
     * Blocks on start so the node is ready before the test uses it.
     */
    private AttributePersistence node() throws Exception {
        final AttributePersistence node = Guice.createInjector(new AttributePersistenceModule(cluster)).getInstance(AttributePersistence.class);
        node.start().get();
        return node;
    }

    private static AttributeKey key(final String primaryKey, final String name) {
        return new AttributeKey(new AttributeGroupKey(SCOPE, primaryKey), name);
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 200 times with 10 ms sleeps, about 2 seconds, then asserts once more so a
     * condition that is still false fails the test.
     */
    private static void eventually(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads only this node's own stored copy, unlike getAttributeValue, which here also answers
     * values written on the other node.
     */
    private static String local(final AttributePersistence node, final AttributeKey key) {
        return text(Futures.getUnchecked(node.getLocalAttributeValue(key)));
    }

    /**
     * Returns the items of the last result the collector holds after the call; a reused collector
     * carries progress across calls, as the second call in
     * replicateAttributeBatchHandsOutEachGroupOnce comes back empty.
     */
    private static ImmutableList<ReplicationItem> batch(final AttributePersistence node, final ResultCollector<ReplicateBatchRequest> collector) throws Exception {
        final ImmutableList<ReplicateBatchRequest> results = node.replicateAttributeBatch(SCOPE, collector).get().getResults();
        return results.get(results.size() - 1).getItems();
    }

    /**
     * A new collector on each call keeps earlier batches from skipping the group; fails when no
     * item has the primary key.
     */
    private static VectorClock clock(final AttributePersistence node, final String primaryKey) throws Exception {
        for (final ReplicationItem item : batch(node, new ResultCollector<>())) {
            if (item.getAttributeGroup().getKey().getPrimaryKey().equals(primaryKey)) {
                return item.getVectorClock();
            }
        }
        throw new AssertionError("no clock for " + primaryKey);
    }

    @Test
    void putOnEitherNodeReadsBackOnBothAndOnTheReplica() throws Exception {
        final AttributePersistence first = node();
        final AttributePersistence second = node();
        for (int i = 0; i < 8; i++) {
            final AttributeKey key = key("client-" + i, "name");
            final String value = "value-" + i;
            (i % 2 == 0 ? first : second).putAttribute(key, bytes(value)).get();
            assertEquals(value, text(first.getAttributeValue(key).get()));
            assertEquals(value, text(second.getAttributeValue(key).get()));
            eventually(() -> value.equals(local(first, key)) && value.equals(local(second, key)));
        }
    }

    @Test
    void getAttributesAnswersTheGroupsValues() throws Exception {
        final AttributePersistence first = node();
        final AttributePersistence second = node();
        first.putAttribute(key("client", "name"), bytes("Alice")).get();
        second.putAttribute(key("client", "city"), bytes("Berlin")).get();
        final Map<String, String> values = new HashMap<>();
        // name was written on first and city on second, yet the group read through second holds
        // both.
        for (final AttributeValue value : second.getAttributes(new AttributeGroupKey(SCOPE, "client")).get().getValues()) {
            values.put(value.getName(), text(value.getValue()));
        }
        assertEquals(Map.of("name", "Alice", "city", "Berlin"), values);
    }

    @Test
    void getAttributeBytesTakesTheValueOnce() throws Exception {
        final AttributePersistence first = node();
        final AttributePersistence second = node();
        final AttributeKey key = key("client", "token");
        first.putAttribute(key, bytes("secret")).get();
        eventually(() -> "secret".equals(local(first, key)) && "secret".equals(local(second, key)));
        // Taking the bytes removes the value: after second takes it, first's take and both plain
        // reads answer null, and both stored copies are eventually gone.
        assertEquals("secret", text(second.getAttributeBytes(key).get()));
        assertNull(first.getAttributeBytes(key).get());
        assertNull(first.getAttributeValue(key).get());
        assertNull(second.getAttributeValue(key).get());
        eventually(() -> local(first, key) == null && local(second, key) == null);
    }

    @Test
    void getOptionalAttributeWritesWhenAllowed() throws Exception {
        final AttributePersistence first = node();
        final AttributePersistence second = node();
        final AttributeKey key = key("client", "will");
        final long now = System.currentTimeMillis();
        // Timestamps decide: with nothing stored the write happens and answers null; a later time
        // (now + 1000) replaces and answers the previous value; an earlier one (now - 1000) leaves
        // two; with the last argument true the write happens despite the older time and answers
        // the old value.
        OptionalAttribute answer = second.getOptionalAttribute(key, bytes("one"), now, false).get();
        assertNull(answer.getValue());
        assertTrue(answer.isReplaced());
        answer = first.getOptionalAttribute(key, bytes("two"), now + 1000, false).get();
        assertEquals("one", text(answer.getValue()));
        assertTrue(answer.isReplaced());
        answer = first.getOptionalAttribute(key, bytes("stale"), now - 1000, false).get();
        assertFalse(answer.isReplaced());
        assertEquals("two", text(first.getAttributeValue(key).get()));
        answer = second.getOptionalAttribute(key, bytes("forced"), now - 1000, true).get();
        assertEquals("two", text(answer.getValue()));
        assertEquals("forced", text(second.getAttributeValue(key).get()));
    }

    @Test
    void mergesAndDeletesFollowTheClocks() throws Exception {
        final AttributePersistence node = node();
        final AttributeKey key = key("client", "name");
        final long now = System.currentTimeMillis();
        node.putAttribute(key, bytes("local")).get();
        final VectorClock current = clock(node, "client");

        // An empty clock is before the current one and an equal clock is not after it, so both
        // merges are ignored despite their later timestamps.
        node.mergeAttribute(key, bytes("older"), now + 5000, new VectorClock()).get();
        node.mergeAttribute(key, bytes("equal"), now + 5000, current).get();
        assertEquals("local", local(node, key));

        // newer copies current and adds other = 1, so it is strictly after; its value wins despite
        // an older timestamp, and the stored clock becomes newer.
        final VectorClock newer = new VectorClock(current);
        newer.increment("other");
        node.mergeAttribute(key, bytes("newer"), now, newer).get();
        assertEquals("newer", local(node, key));
        assertEquals(newer, clock(node, "client"));

        // x = 1 is concurrent with newer; the value with the older timestamp loses, yet the stored
        // clock afterwards is one that both newer and concurrent are before.
        final VectorClock concurrent = new VectorClock();
        concurrent.increment("x");
        node.mergeAttribute(key, bytes("stale"), now - 5000, concurrent).get();
        assertEquals("newer", local(node, key));
        final VectorClock merged = clock(node, "client");
        assertTrue(comparator.isBefore(newer, merged) && comparator.isBefore(concurrent, merged));

        // Another concurrent clock, y = 1, carries the latest timestamp and wins, so between
        // concurrent clocks the later timestamp decides.
        final VectorClock concurrentAgain = new VectorClock();
        concurrentAgain.increment("y");
        node.mergeAttribute(key, bytes("fresh"), now + 5000, concurrentAgain).get();
        assertEquals("fresh", local(node, key));

        // A delete with an empty clock is before the stored clock and is ignored; one with the
        // stored clock plus z = 1 is after it and removes the value.
        node.deleteAttributeByClock(key, now + 10000, new VectorClock()).get();
        assertEquals("fresh", local(node, key));
        final VectorClock after = clock(node, "client");
        after.increment("z");
        node.deleteAttributeByClock(key, now + 10000, after).get();
        assertNull(local(node, key));
    }

    @Test
    void mergedGroupEntriesKeepNewerStoredValues() throws Exception {
        final AttributePersistence node = node();
        final AttributeGroupKey groupKey = new AttributeGroupKey(SCOPE, "client");
        node.putAttribute(key("client", "name"), bytes("stored")).get();
        final long stored = System.currentTimeMillis();
        final VectorClock concurrent = new VectorClock();
        concurrent.increment("x");

        // Under a concurrent clock, an entry older than the stored value (stored - 5000) does not
        // overwrite it, even with a later group timestamp.
        final AttributeGroup older = new AttributeGroup(groupKey, ImmutableSet.of(new AttributeValue("name", bytes("old"), stored - 5000)));
        node.mergeAttributeEntries(older, stored + 5000, concurrent).get();
        assertEquals("stored", local(node, key("client", "name")));

        final AttributeGroup olderPair = new AttributeGroup(groupKey, ImmutableSet.of(
                new AttributeValue("name", bytes("old"), stored - 5000), new AttributeValue("city", bytes("Rome"), stored - 5000)));
        // With y added the clock again has an entry the stored clock lacks; city, absent before,
        // is added while the older name still loses to the stored one.
        concurrent.increment("y");
        node.mergeAttributeEntries(olderPair, stored + 5000, concurrent).get();
        assertEquals("stored", local(node, key("client", "name")));
        assertEquals("Rome", local(node, key("client", "city")));

        // A clock after the stored one makes the group replace the stored entries: name, missing
        // from the group, is removed and city becomes Oslo.
        final VectorClock newer = clock(node, "client");
        newer.increment("x");
        node.mergeAttributeEntries(new AttributeGroup(groupKey, ImmutableSet.of(new AttributeValue("city", bytes("Oslo"), stored))), stored, newer).get();
        assertNull(local(node, key("client", "name")));
        assertEquals("Oslo", local(node, key("client", "city")));
    }

    @Test
    void removeAllAttributesEmptiesTheScopeAndDropsItsClocks() throws Exception {
        final AttributePersistence node = node();
        // A key in another scope shows that removal stays within the given scope.
        final AttributeKey kept = new AttributeKey(new AttributeGroupKey(new AttributeScope("other"), "kept"), "name");
        for (int i = 0; i < 3; i++) {
            node.putAttribute(key("client-" + i, "name"), bytes("value")).get();
        }
        node.putAttribute(kept, bytes("kept")).get();
        // Three groups in the scope plus the kept one give 4 clocks; only the kept group's clock
        // remains after the removal.
        assertEquals(4, node.getClockCount());
        node.removeAllAttributes(SCOPE).get();
        assertEquals(1, node.getClockCount());
        assertNull(node.getAttributeValue(key("client-0", "name")).get());
        assertEquals("kept", text(node.getAttributeValue(kept).get()));
    }

    @Test
    void replicateAttributeBatchHandsOutEachGroupOnce() throws Exception {
        final AttributePersistence node = node();
        for (int i = 0; i < 5; i++) {
            node.putAttribute(key("client-" + i, "name"), bytes("value")).get();
            node.putAttribute(key("client-" + i, "city"), bytes("value")).get();
        }
        final ResultCollector<ReplicateBatchRequest> collector = new ResultCollector<>();
        final ImmutableList<ReplicationItem> items = batch(node, collector);
        final ImmutableSet.Builder<String> primaryKeys = ImmutableSet.builder();
        for (final ReplicationItem item : items) {
            primaryKeys.add(item.getAttributeGroup().getKey().getPrimaryKey());
            // Each item carries the whole group, name and city, with a clock that has at least one
            // entry.
            assertEquals(2, item.getAttributeGroup().getValues().size());
            assertFalse(item.getVectorClock().getEntries().isEmpty());
        }
        // Ten puts over five groups give five items, one per primary key, and the same collector
        // then gives none.
        assertEquals(5, items.size());
        assertEquals(5, primaryKeys.build().size());
        assertTrue(batch(node, collector).isEmpty());
    }

    @Test
    void addKeysToBucketDropsOlderEntriesAndInsertsTheKeys() throws Exception {
        final AttributePersistence node = node();
        // Buckets are computed with the configured bucket count so that both keys can be placed in
        // one bucket.
        final int bucketCount = ConfigurationFactory.getInstance().getInt("persistence.bucket.count");
        final int bucket = BucketUtil.getBucket("old", bucketCount);
        String recent = "recent";
        // Tries recent, recent-0, recent-1 and so on until a name shares old's bucket.
        for (int i = 0; BucketUtil.getBucket(recent, bucketCount) != bucket; i++) {
            recent = "recent-" + i;
        }
        node.putAttribute(key("old", "name"), bytes("value")).get();
        // The sleeps place the cutoff strictly between the two puts on a millisecond clock.
        Thread.sleep(5);
        final long cutoff = System.currentTimeMillis();
        Thread.sleep(5);
        node.putAttribute(key(recent, "name"), bytes("value")).get();

        // The group written before the cutoff is dropped; the remaining group is the only clock
        // left, and it holds a zero entry for new-node.
        node.addKeysToBucket(cutoff, ImmutableList.of("new-node"), bucket).get();
        assertNull(node.getAttributeValue(key("old", "name")).get());
        assertEquals(1, node.getClockCount());
        assertEquals(0L, clock(node, recent).getEntries().get("new-node"));
    }
}
