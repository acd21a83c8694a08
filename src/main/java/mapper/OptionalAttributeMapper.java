package mapper;

import com.hivemq.spi.services.OptionalAttribute;

import persistence.attribute.AttributePersistence;

/**
 * Maps the owner's answer to a conditional write.
 */
public class OptionalAttributeMapper extends AnswerMapper<OptionalAttribute> {

    /**
     * The same OptionalAttribute instance is handed on, and its array is not copied.
     */
    public OptionalAttributeMapper(final AttributePersistence persistence) {
    }
}
