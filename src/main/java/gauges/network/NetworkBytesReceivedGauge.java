/*
 * Gauge of the bytes received on one network interface, built on NetworkGauge with an interface
 * name and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Bytes received of the named interface, from NetworkIF.getBytesRecv().
 */
public class NetworkBytesReceivedGauge extends NetworkGauge<Long> {

    public NetworkBytesReceivedGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getBytesRecv(NetworkIF nif) {
        return nif.getBytesRecv();
    }

    /**
     * Delegates to getBytesRecv on the interface handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getBytesRecv(nif);
    }
}
