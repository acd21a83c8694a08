package com.hivemq.spi.message;

import java.util.Objects;

/**
 * A topic of the message tree, equal to any other Topic of the same topic string.
 */
public class Topic {

    private final String topic;

    public Topic(final String topic) {
        this.topic = topic;
    }

    /**
     * For serializers, which set the field afterwards.
     */
    private Topic() {
        this(null);
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(final Object o) {
        // Two topics with a null string are equal to each other. This matches hashCode, which
        // gives 0 for null.
        return o instanceof Topic && Objects.equals(topic, ((Topic) o).topic);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(topic);
    }
}
