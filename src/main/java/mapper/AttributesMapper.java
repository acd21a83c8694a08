package mapper;

import persistence.attribute.AttributePersistence;
import persistence.attribute.AttributeSnapshot;

/**
 * Maps the owner's snapshot of a group.
 */
public class AttributesMapper extends AnswerMapper<AttributeSnapshot> {

    /**
     * The snapshot is handed on unchanged, so nothing is stored from the persistence.
     */
    public AttributesMapper(final AttributePersistence persistence) {
    }
}
