/*
 * Gauge of the packets sent on one network interface, built on NetworkGauge with an interface name
 * and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Packets sent of the named interface, from NetworkIF.getPacketsSent().
 */
public class NetworkPacketsSentGauge extends NetworkGauge<Long> {

    public NetworkPacketsSentGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getPacketsSent(NetworkIF nif) {
        return nif.getPacketsSent();
    }

    /**
     * Delegates to getPacketsSent on the interface handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getPacketsSent(nif);
    }
}
