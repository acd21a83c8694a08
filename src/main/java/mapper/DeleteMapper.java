package mapper;

import persistence.attribute.AttributePersistence;

/**
 * Maps a replica's answer to a replicated delete.
 */
public class DeleteMapper extends AnswerMapper<Void> {

    /**
     * A Void answer can only be null, and it passes through unchanged.
     */
    public DeleteMapper(final AttributePersistence persistence) {
    }
}
