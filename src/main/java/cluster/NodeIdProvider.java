package cluster;

import java.util.UUID;

import javax.inject.Singleton;

/**
 * The id of this node, unique among all nodes.
 */
@Singleton
public class NodeIdProvider {

    /**
     * Set once per instance, so the id is new for every provider built, including after each JVM
     * start.
     */
    private final String nodeId = UUID.randomUUID().toString();

    public String getNodeId() {
        return nodeId;
    }
}
