package mapper;

import persistence.attribute.AttributePersistence;

/**
 * Maps the owner's answer to a forwarded write.
 */
public class VoidMapper extends AnswerMapper<Void> {

    /**
     * Void, because the owner's answer to a forwarded write carries no value to map.
     */
    public VoidMapper(final AttributePersistence persistence) {
    }
}
