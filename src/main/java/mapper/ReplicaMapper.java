package mapper;

import persistence.attribute.AttributePersistence;

/**
 * Maps a replica's answer to a replicated write.
 */
public class ReplicaMapper extends AnswerMapper<Void> {

    /**
     * Void, as sendToReplicas asks each replica's answer as Void.class and a replicated write
     * carries nothing back.
     */
    public ReplicaMapper(final AttributePersistence persistence) {
    }
}
