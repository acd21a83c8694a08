/*
 * Sends work to partitions along three paths: executeForKey maps a key to a bucket with BucketUtil
 * over bucketCount, executeForBucket picks that bucket's partition, and executeForAll submits once
 * to every partition. Each path ends in submit, which queues the callback on the partition's
 * executor and passes it the id, that partition's bucket list and the partition index. The
 * executors and bucket lists are built once in the constructor and are never changed.
 */
package persistence;

import bucket.BucketUtil;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import concurrent.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Spreads the buckets over a few partitions, each with a single thread, so all work on one bucket
 * runs in order. Bucket b belongs to partition b modulo the partition count.
 */
public class Partitioner {

    /**
     * Caps the number of threads; with fewer buckets than this, each bucket gets a partition of
     * its own.
     */
    private static final int MAX_PARTITIONS = 4;

    private final int bucketCount;
    private final ImmutableList<ListeningExecutorService> partitions;
    private final ImmutableList<ImmutableList<Integer>> bucketsOfPartition;

    public Partitioner(final int bucketCount) {
        this.bucketCount = bucketCount;
        // With 10 buckets this gives 4 partitions. With 0 it gives none, and the modulo in
        // executeForBucket then throws ArithmeticException, so the bucket count must be positive.
        final int partitionCount = Math.min(bucketCount, MAX_PARTITIONS);
        final ImmutableList.Builder<ListeningExecutorService> partitions = ImmutableList.builder();
        final ImmutableList.Builder<ImmutableList<Integer>> bucketsOfPartition = ImmutableList.builder();
        for (int partition = 0; partition < partitionCount; partition++) {
            partitions.add(MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(NamedThreadFactory.create("Partition-" + partition + "-%d"))));
            final ImmutableList.Builder<Integer> buckets = ImmutableList.builder();
            // Steps by partitionCount, so with 10 buckets and 4 partitions, partition 1 gets
            // buckets 1, 5 and 9; the lists are disjoint and cover each bucket once.
            for (int bucket = partition; bucket < bucketCount; bucket += partitionCount) {
                buckets.add(bucket);
            }
            bucketsOfPartition.add(buckets.build());
        }
        this.partitions = partitions.build();
        this.bucketsOfPartition = bucketsOfPartition.build();
    }

    public <T> ListenableFuture<T> executeForKey(final String key, final PartitionService.PartitionCallback<T> callback) {
        return executeForBucket(BucketUtil.getBucket(key, bucketCount), callback);
    }

    public <T> ListenableFuture<T> executeForBucket(final int bucket, final PartitionService.PartitionCallback<T> callback) {
        // Bucket 9 of 10 goes to partition 9 % 4 = 1; a negative bucket gives a negative index and
        // get throws.
        return submit(bucket % partitions.size(), bucket, callback);
    }

    /**
     * Runs the callback once on each partition.
     */
    public <T> List<ListenableFuture<T>> executeForAll(final PartitionService.PartitionCallback<T> callback) {
        final ImmutableList.Builder<ListenableFuture<T>> futures = ImmutableList.builder();
        for (int partition = 0; partition < partitions.size(); partition++) {
            // The partition index is passed as both the id and the partition.
            futures.add(submit(partition, partition, callback));
        }
        return futures.build();
    }

    private <T> ListenableFuture<T> submit(final int partition, final int id, final PartitionService.PartitionCallback<T> callback) {
        // An exception thrown by the callback fails the returned future rather than reaching the
        // caller.
        return partitions.get(partition).submit(() -> callback.execute(id, bucketsOfPartition.get(partition), partition));
    }
}
