/*
 * Checks that a Subscription written with the custom Kryo serializer reads back with the same
 * topic string, QoS and shared name. The shared name may be null. Both records go into one byte
 * stream and are read back in the order written.
 */
package serialization.kryo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.spi.message.Topic;

import org.junit.jupiter.api.Test;

import subscription.Subscription;

class SubscriptionSerializerTest {

    @Test
    void twoSubscriptionsRoundTripInOneStream() {
        final Kryo kryo = new Kryo();
        kryo.register(Topic.class);
        // Subscription is bound to the custom serializer, while Topic is registered with Kryo's
        // default serializer for its class.
        kryo.register(Subscription.class, new SubscriptionSerializer());
        final Subscription shared = new Subscription(new Topic("sensors/+/temperature"), (byte) 1, "group");
        final Subscription plain = new Subscription(new Topic("alerts/#"), (byte) 2, null);

        final Output output = new Output(256);
        kryo.writeObject(output, shared);
        kryo.writeObject(output, plain);
        // toBytes yields only the bytes written so far, so the input holds exactly the two
        // records. The second read lines up only if the first one consumed exactly its own bytes.
        final Input input = new Input(output.toBytes());

        for (final Subscription written : new Subscription[]{shared, plain}) {
            final Subscription read = kryo.readObject(input, Subscription.class);
            assertEquals(written.getTopic().getTopic(), read.getTopic().getTopic());
            assertEquals(written.getQos(), read.getQos());
            assertEquals(written.getSharedName(), read.getSharedName());
        }
    }
}
