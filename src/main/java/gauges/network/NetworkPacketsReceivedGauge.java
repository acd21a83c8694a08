/*
 * Gauge of the packets received on one network interface, built on NetworkGauge with an interface
 * name and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Packets received of the named interface, from NetworkIF.getPacketsRecv().
 */
public class NetworkPacketsReceivedGauge extends NetworkGauge<Long> {

    public NetworkPacketsReceivedGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getPacketsRecv(NetworkIF nif) {
        return nif.getPacketsRecv();
    }

    /**
     * Delegates to getPacketsRecv on the interface handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getPacketsRecv(nif);
    }
}
