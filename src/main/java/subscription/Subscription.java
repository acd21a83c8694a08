package subscription;

import com.hivemq.spi.message.Topic;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A subscription to a topic with its qos; the shared name is null unless the subscription is
 * shared. Two subscriptions with equal fields are equal.
 */
public class Subscription {

    private final Topic topic;
    private final byte qos;
    private final String sharedName;

    public Subscription(final Topic topic, final byte qos, @Nullable final String sharedName) {
        this.topic = topic;
        this.qos = qos;
        this.sharedName = sharedName;
    }

    public Topic getTopic() {
        return topic;
    }

    public byte getQos() {
        return qos;
    }

    @Nullable
    public String getSharedName() {
        return sharedName;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof is false for null, so equals(null) answers false without a separate check.
        if (!(o instanceof Subscription)) {
            return false;
        }
        final Subscription other = (Subscription) o;
        // The shared name takes part in equality, so the same topic and qos under two shared names
        // are two subscriptions. Null equals only null.
        return qos == other.qos && Objects.equals(topic, other.topic) && Objects.equals(sharedName, other.sharedName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, qos, sharedName);
    }
}
