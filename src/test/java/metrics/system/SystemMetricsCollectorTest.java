/*
 * Tests the system metrics collector against live OSHI readings of this machine. It checks that
 * gauges of each group are registered and readable, that CPU tick gauges grow under busy work,
 * that packet gauges read between two direct samples, that gauges for an absent disk or interface
 * read null, and that system properties switch all groups or the cpu group off. Per-disk and
 * per-interface names are built from the hardware the test sees, so the expected set varies by
 * machine.
 */
package metrics.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import gauges.disk.DiskSizeGauge;
import gauges.network.NetworkPacketsSentGauge;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

class SystemMetricsCollectorTest {

    private static final String P = SystemMetricsCollector.metricPrefix;
    private final HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
    /**
     * The busy loop writes this volatile field so its work cannot be left out.
     */
    private static volatile long work;

    /**
     * System properties are JVM-wide, so both switches are cleared after each test to keep them
     * out of later tests.
     */
    @AfterEach
    void clearSwitches() {
        System.clearProperty("system.metrics.enabled");
        System.clearProperty("system.metrics.cpu.enabled");
    }

    /**
     * Each call builds a new registry and collector, so the switch properties set just before are
     * what this registration sees.
     */
    private static MetricRegistry registered() {
        final MetricRegistry registry = new MetricRegistry();
        new SystemMetricsCollector().registerMetrics(registry);
        return registry;
    }

    /**
     * Fails unless the gauge exists and has a non-null value, then reads it as a long through
     * Number.
     */
    private static long read(final MetricRegistry registry, final String name) {
        final Gauge<?> gauge = registry.getGauges().get(name);
        assertNotNull(gauge, name + " is registered");
        assertNotNull(gauge.getValue(), name + " has a value");
        return ((Number) gauge.getValue()).longValue();
    }

    @Test
    void registersLiveGaugesOfEveryGroup() {
        final MetricRegistry registry = registered();
        // These names are expected on any machine; cpu-0 needs at least one processor.
        final List<String> names = new ArrayList<>(List.of(".process.threads.count", ".process.memory.resident-set-size",
                ".global.memory.total", ".global.memory.swap.used", ".global.uptime", ".global.cpu.total.usage.idle",
                ".global.cpu.cpu-0.usage.user", ".file-descriptors.open", ".file-descriptors.max"));
        // Disk and interface names come from the same OSHI hardware view as the collector's
        // gauges, so the expected per-device names match this machine.
        for (final HWDiskStore disk : hardware.getDiskStores()) {
            names.add(".disks." + disk.getName() + ".read.bytes");
            names.add(".disks." + disk.getName() + ".transfer-time");
        }
        for (final NetworkIF nif : hardware.getNetworkIFs()) {
            names.add(".network-interface." + nif.getName() + ".bytes-sent");
        }
        for (final String name : names) {
            read(registry, P + name);
        }
        // A JVM runs more than its main thread, so the count must exceed 1.
        assertTrue(read(registry, P + ".process.threads.count") > 1);
        assertTrue(read(registry, P + ".global.memory.total") > 0);
    }

    @Test
    void cpuTicksGrowWithWork() {
        final MetricRegistry registry = registered();
        final long total = read(registry, P + ".global.cpu.total.total");
        final long user = read(registry, P + ".global.cpu.total.usage.user");
        // Spins for 300,000,000 ns, that is 300 ms of wall time, so both total and user CPU ticks
        // should rise between the two reads.
        for (final long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) {
            work += end % 7;
        }
        assertTrue(read(registry, P + ".global.cpu.total.total") > total);
        assertTrue(read(registry, P + ".global.cpu.total.usage.user") > user);
    }

    @Test
    void packetGaugesReportTheirOwnCounter() {
        final MetricRegistry registry = registered();
        // before is sampled first, the gauges are read next and after is sampled last, so a gauge
        // reading its own live counter must lie between the two samples.
        for (final NetworkIF before : hardware.getNetworkIFs()) {
            final String name = P + ".network-interface." + before.getName();
            final long sent = read(registry, name + ".packets-sent");
            final long received = read(registry, name + ".packets-received");
            final NetworkIF after = find(before.getName());
            assertTrue(before.getPacketsSent() <= sent && sent <= after.getPacketsSent(), name + " sent");
            assertTrue(before.getPacketsRecv() <= received && received <= after.getPacketsRecv(), name + " received");
        }
    }

    private NetworkIF find(final String name) {
        for (final NetworkIF nif : hardware.getNetworkIFs()) {
            if (nif.getName().equals(name)) {
                return nif;
            }
        }
        // An interface that disappears between samples fails the test with its name.
        throw new AssertionError(name);
    }

    @Test
    void gaugeOfAMissingInterfaceOrDiskReadsNull() {
        // An unknown disk or interface name makes the gauge read null instead of throwing.
        assertNull(new NetworkPacketsSentGauge(hardware, "no-such-interface", "x").getValue());
        assertNull(new DiskSizeGauge(hardware, "no-such-disk", "x").getValue());
    }

    @Test
    void switchesLeaveOutAllOrOneGroup() {
        // With the global switch false, nothing is registered at all.
        System.setProperty("system.metrics.enabled", "false");
        assertTrue(registered().getMetrics().isEmpty());

        System.setProperty("system.metrics.enabled", "true");
        // With only the cpu switch false, the CPU and uptime gauges are left out while the memory
        // and file descriptor gauges stay.
        System.setProperty("system.metrics.cpu.enabled", "false");
        final MetricRegistry registry = registered();
        assertFalse(registry.getNames().stream().anyMatch(name -> name.contains(".global.cpu.") || name.endsWith(".uptime")));
        assertTrue(registry.getNames().contains(P + ".global.memory.total"));
        assertTrue(registry.getNames().contains(P + ".file-descriptors.open"));
    }

    @Test
    void registeringTwiceKeepsTheFirstGauges() {
        // A second registration on the same registry must leave the metric count unchanged.
        final MetricRegistry registry = registered();
        final int count = registry.getMetrics().size();
        new SystemMetricsCollector().registerMetrics(registry);
        assertEquals(count, registry.getMetrics().size());
    }
}
