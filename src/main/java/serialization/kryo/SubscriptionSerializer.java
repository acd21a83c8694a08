/*
 * Kryo serializer for Subscription that writes the QoS as a single byte, then the shared name as a
 * string, then the topic, and reads them back in exactly that order; changing the order on either
 * side breaks reading of data already written.
 */
package serialization.kryo;

import subscription.Subscription;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.spi.message.Topic;

public class SubscriptionSerializer extends Serializer {

    public void writeSubscription(Kryo kryo, Output output, Subscription subscription) {
        output.writeByte(subscription.getQos());
        output.writeString(subscription.getSharedName());
        // writeObject stores no class tag, which is why the read side must name Topic.class
        // explicitly.
        kryo.writeObject(output, subscription.getTopic());
    }

    public Subscription readSubscription(Kryo kryo, Input input, Class<Subscription> type) {

        final byte qos = input.readByte();
        final String sharedName = input.readString();
        final Topic topic = kryo.readObject(input, Topic.class);

        return new Subscription(topic, qos, sharedName);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
        return readSubscription(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        writeSubscription(kryo, output, (Subscription)object);
    }
}
