/*
 * Tests the partitioner over 10 buckets. A per-bucket call passes the callback that bucket id, a
 * bucket set containing it and its partition id, and always runs on one thread per partition. A
 * key call is routed to the bucket BucketUtil computes for it. A call for all partitions runs once
 * per partition, and their bucket sets together cover buckets 0 to 9 exactly.
 */
package persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bucket.BucketUtil;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PartitionerTest {

    private static final int BUCKETS = 10;
    private final Partitioner partitioner = new Partitioner(BUCKETS);

    @Test
    void eachBucketRunsOnTheOneThreadOfItsPartition() throws Exception {
        final Map<Integer, String> threadOfPartition = new HashMap<>();
        for (int bucket = 0; bucket < BUCKETS; bucket++) {
            final int expected = bucket;
            // The first call learns the bucket's partition, and the second learns the name of the
            // thread it runs on.
            final int partition = partitioner.executeForBucket(bucket, (id, buckets, partitionId) -> {
                assertEquals(expected, id);
                assertTrue(buckets.contains(id));
                return partitionId;
            }).get();
            final String thread = partitioner.executeForBucket(bucket, (id, buckets, partitionId) -> Thread.currentThread().getName()).get();
            // computeIfAbsent stores the first thread seen for a partition, so every later bucket
            // of that partition must report the same thread name.
            assertEquals(thread, threadOfPartition.computeIfAbsent(partition, p -> thread));
        }
        // The id given to a key call must equal the bucket BucketUtil computes for that key.
        assertEquals(BucketUtil.getBucket("client-1", BUCKETS), (int) partitioner.executeForKey("client-1", (id, buckets, partitionId) -> id).get());
    }

    @Test
    void executeForAllRunsOnceOnEachPartitionOverAllBuckets() throws Exception {
        final List<Integer> buckets = new ArrayList<>();
        final List<ListenableFuture<Integer>> futures = partitioner.executeForAll((id, partitionBuckets, partitionId) -> {
            synchronized (buckets) {
                buckets.addAll(partitionBuckets);
            }
            return partitionId;
        });
        // The index of each future in the list must equal the partition id its callback returned.
        for (int partition = 0; partition < futures.size(); partition++) {
            assertEquals(partition, (int) futures.get(partition).get());
        }
        // Sorting removes the dependence on execution order; an exact list 0 to 9 also rules out a
        // bucket held by two partitions.
        buckets.sort(null);
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), buckets);
    }
}
