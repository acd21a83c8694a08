package mapper;

import persistence.attribute.AttributePersistence;

/**
 * Maps the value that the owner read.
 */
public class ValueMapper extends AnswerMapper<byte[]> {

    /**
     * byte[], the type that getLocalAttributeValue and getAttributeValueAsync answer for a read.
     */
    public ValueMapper(final AttributePersistence persistence) {
    }
}
