package topictree;

/**
 * Maps a topic to the topic that a replica stores it under.
 */
public final class ReplicaTopicMapper {

    private ReplicaTopicMapper() {
    }

    /**
     * The same for the same arguments, and different for different replica ids.
     */
    public static String getReplicaTopic(final String topic, final int replicaId) {
        // Topic "a/b" with replica 3 gives "$replica/3/a/b".
        return "$replica/" + replicaId + "/" + topic;
    }
}
