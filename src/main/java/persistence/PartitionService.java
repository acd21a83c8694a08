package persistence;

import com.google.common.collect.ImmutableList;

import config.ConfigurationService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the node's partitioner, over the configured number of buckets.
 */
@Singleton
public class PartitionService {

    private final Partitioner partitioner;

    @Inject
    public PartitionService(final ConfigurationService configurationService) {
        // Reads the same setting as LocalAttributeStore, so both map a key to the same bucket.
        this.partitioner = new Partitioner(configurationService.getInt("persistence.bucket.count"));
    }

    /**
     * There is one partitioner per service, so all callers share the same partition threads.
     */
    public Partitioner getPartitioner() {
        return partitioner;
    }

    /**
     * Work that runs on a partition.
     */
    public interface PartitionCallback<T> {

        /**
         * @param id                      the bucket of the work, or the partition for work on all
         *                                partitions
         * @param partitionsToPersistence the buckets of the partition
         * @param partitionId             the partition
         */
        T execute(int id, ImmutableList<Integer> partitionsToPersistence, int partitionId);
    }
}
