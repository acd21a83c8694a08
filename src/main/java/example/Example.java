/*
 * Runs each subsystem once, in turn. It registers system gauges and prints a few per group, starts
 * two attribute-store nodes that share one in-process cluster map and writes and reads through
 * them, round-trips subscriptions through Kryo, feeds them to the topic tree through two tasks,
 * and finally runs a registered pre-destroy method. Every step blocks on its future with get, so
 * the steps finish in order and any failure ends main with an exception.
 */
package example;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.hivemq.spi.message.Topic;
import com.hivemq.spi.services.OptionalAttribute;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lifecycle.predestroy.PreDestroyInvoker;
import metrics.system.SystemMetricsCollector;
import persistence.AttributeScope;
import persistence.attribute.AttributeGroupKey;
import persistence.attribute.AttributeKey;
import persistence.attribute.AttributePersistence;
import persistence.attribute.AttributePersistenceModule;
import persistence.attribute.AttributeValue;
import serialization.kryo.SubscriptionSerializer;
import subscription.Subscription;
import topictree.TopicTreeAdder;
import topictree.batch.TopicTreeBatchedAddTask;
import topictree.batch.TopicTreeReplicateBatchedAddTask;
import topictree.request.TopicTreeBatchedAddRequest;
import topictree.request.TopicTreeReplicateBatchedAddRequest;

/**
 * Drives each job of the library once and prints what came back.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        System.out.println("== System metrics");
        final MetricRegistry registry = new MetricRegistry();
        new SystemMetricsCollector().registerMetrics(registry);
        // Only the first two gauges whose names contain each fragment are printed, for example two
        // memory gauges. A fragment with no match prints nothing.
        for (final String group : List.of(".process.", ".memory.", ".cpu.total.", ".network-interface.", ".disks.", ".file-descriptors.")) {
            registry.getGauges((name, metric) -> name.contains(group)).entrySet().stream().limit(2)
                    .forEach(gauge -> System.out.println(gauge.getKey() + " = " + gauge.getValue().getValue()));
        }

        System.out.println("== Attribute store, two nodes in this JVM");
        // Both nodes share this map, so a value written through the first can be read back through
        // the second.
        final ConcurrentMap<String, AttributePersistence> cluster = new ConcurrentHashMap<>();
        final AttributePersistence first = node(cluster);
        final AttributePersistence second = node(cluster);
        final AttributeGroupKey group = new AttributeGroupKey(new AttributeScope("sessions"), "client-1");
        final AttributeKey name = new AttributeKey(group, "name");
        final AttributeKey city = new AttributeKey(group, "city");
        // get waits for each write, so the reads below see both values.
        first.putAttribute(name, bytes("Alice")).get();
        first.putAttribute(city, bytes("Berlin")).get();
        System.out.println("name, read through the second node: " + text(second.getAttributeValue(name).get()));
        for (final AttributeValue value : second.getAttributes(group).get().getValues()) {
            System.out.println("group value " + value.getName() + " = " + text(value.getValue()));
        }
        // The later read through the first node shows what the consuming read left behind.
        System.out.println("getAttributeBytes(city): " + text(second.getAttributeBytes(city).get()) + ", then: " + text(first.getAttributeValue(city).get()));
        // The previous value may be null; text keeps it null, and concatenation then prints the
        // word null.
        final OptionalAttribute optional = second.getOptionalAttribute(name, bytes("Bob"), System.currentTimeMillis(), true).get();
        System.out.println("getOptionalAttribute(name, Bob): previous " + text(optional.getValue()) + ", replaced " + optional.isReplaced());

        System.out.println("== Kryo");
        final Kryo kryo = new Kryo();
        kryo.register(Topic.class);
        // Subscription gets its own serializer. Writer and reader must use the same registrations.
        kryo.register(Subscription.class, new SubscriptionSerializer());
        final ImmutableList<Subscription> subscriptions = ImmutableList.of(
                new Subscription(new Topic("sensors/+/temperature"), (byte) 1, "group-a"),
                new Subscription(new Topic("alerts/#"), (byte) 2, null));
        // An Output given a single size cannot grow, so 256 bytes is the most these writes may
        // take.
        final Output output = new Output(256);
        for (final Subscription subscription : subscriptions) {
            kryo.writeObject(output, subscription);
        }
        final Input input = new Input(output.toBytes());
        // Reads exactly as many objects as were written, in the same order, so each one is
        // compared with its original.
        for (int i = 0; i < subscriptions.size(); i++) {
            final Subscription read = kryo.readObject(input, Subscription.class);
            System.out.println("read back " + read.getTopic().getTopic() + ", qos " + read.getQos() + ", shared name " + read.getSharedName()
                    + ", equal: " + read.equals(subscriptions.get(i)));
        }

        System.out.println("== Topic tree");
        final TopicTreeAdder tree = new TopicTreeAdder();
        // The same subscriptions go first through the plain batched add and then through the
        // replicated one.
        new TopicTreeBatchedAddTask(tree).start(new TopicTreeBatchedAddRequest("client-1", subscriptions)).get();
        new TopicTreeReplicateBatchedAddTask(tree, 1).start(new TopicTreeReplicateBatchedAddRequest("client-1", subscriptions)).get();
        final Subscription firstSubscription = subscriptions.get(0);
        System.out.println("both tasks done; adding the first again is new: " + tree.add("client-1", firstSubscription.getTopic(), firstSubscription.getQos(), firstSubscription.getSharedName()).get());

        System.out.println("== Pre-destroy");
        final PreDestroyInvoker invoker = Guice.createInjector().getInstance(PreDestroyInvoker.class);
        // getMethod finds only public methods, so goodbye must stay public.
        invoker.register(Example.class.getMethod("goodbye"), new Example());
        invoker.invokePreDestroyMethods().get();
    }

    public void goodbye() {
        System.out.println("pre-destroy method ran");
    }

    /**
     * Each node gets its own injector and therefore its own singletons; only the shared map links
     * the nodes.
     */
    private static AttributePersistence node(final ConcurrentMap<String, AttributePersistence> cluster) throws Exception {
        final AttributePersistence node = Guice.createInjector(new AttributePersistenceModule(cluster)).getInstance(AttributePersistence.class);
        // Waits for start to finish so the node is ready before main uses it.
        node.start().get();
        return node;
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A null array passes through as null, as in an optional answer with no previous value.
     */
    private static String text(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
