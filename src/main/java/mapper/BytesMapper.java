package mapper;

import persistence.attribute.AttributePersistence;

/**
 * Maps the value that the owner's consuming read removed.
 */
public class BytesMapper extends AnswerMapper<byte[]> {

    /**
     * The removed value, or null, is handed on as it is, with no copy.
     */
    public BytesMapper(final AttributePersistence persistence) {
    }
}
