/*
 * Gauge of the bytes sent on one network interface, built on NetworkGauge with an interface name
 * and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Bytes sent of the named interface, from NetworkIF.getBytesSent().
 */
public class NetworkBytesSentGauge extends NetworkGauge<Long> {

    public NetworkBytesSentGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getBytesSent(NetworkIF nif) {
        return nif.getBytesSent();
    }

    /**
     * Delegates to getBytesSent on the interface handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getBytesSent(nif);
    }
}
