/*
 * Gauge of the input errors on one network interface, built on NetworkGauge with an interface name
 * and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Input errors of the named interface, from NetworkIF.getInErrors().
 */
public class NetworkInErrorsGauge extends NetworkGauge<Long> {

    public NetworkInErrorsGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getInErrors(NetworkIF nif) {
        return nif.getInErrors();
    }

    /**
     * Delegates to getInErrors on the interface handed in; OSHI reports a running count, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getInErrors(nif);
    }
}
