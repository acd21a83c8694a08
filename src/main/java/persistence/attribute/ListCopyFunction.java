/*
 * Copies one partition's list of replication items into a new immutable list, as a task on the
 * attribute persistence's executor. It is the asynchronous step between the per-partition
 * callbacks and the final join in replicateAttributeBatch.
 */
package persistence.attribute;

import request.ReplicationItem;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * Copies a list of replication items on the persistence executor.
 */
class ListCopyFunction implements AsyncFunction<ImmutableList<ReplicationItem>, ImmutableList<ReplicationItem>> {

    /**
     * Kept only to reach its package-private executor.
     */
    final AttributePersistence persistence;

    ListCopyFunction(final AttributePersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public ListenableFuture<ImmutableList<ReplicationItem>> apply(@Nullable final ImmutableList<ReplicationItem> list) {
        // The copy runs as a submitted task, so the returned future completes only once the
        // executor has run it. An exception while iterating the list fails that future rather than
        // being thrown here.
        return persistence.executor.submit(new Callable<ImmutableList<ReplicationItem>>() {

            final ImmutableList<ReplicationItem> items = list;

            public ImmutableList<ReplicationItem> copyItems() {
                final ImmutableList.Builder<ReplicationItem> builder = ImmutableList.builder();
                for (final ReplicationItem replicationItem : items) {
                    builder.add(replicationItem);
                }
                return builder.build();
            }

            @Override
            public ImmutableList<ReplicationItem> call() {
                return copyItems();
            }
        });
    }
}
