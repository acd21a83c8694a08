/*
 * Wraps a list of replication items; AttributeService.replicateAttributeBatch adds such batches to
 * a ResultCollector.
 */
package request;

import com.google.common.collect.ImmutableList;

/**
 * A batch of groups to replicate.
 */
public class ReplicateBatchRequest {

    private final ImmutableList<ReplicationItem> items;

    public ReplicateBatchRequest(final ImmutableList<ReplicationItem> items) {
        this.items = items;
    }

    public ImmutableList<ReplicationItem> getItems() {
        return items;
    }
}
