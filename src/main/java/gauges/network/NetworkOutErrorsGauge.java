/*
 * Gauge of the output errors on one network interface, built on NetworkGauge with an interface
 * name and a metric name.
 */
package gauges.network;

import gauges.base.NetworkGauge;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * Output errors of the named interface, from NetworkIF.getOutErrors().
 */
public class NetworkOutErrorsGauge extends NetworkGauge<Long> {

    public NetworkOutErrorsGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        super(hardware, interfaceName, metricName);
    }

    public Long getOutErrors(NetworkIF nif) {
        return nif.getOutErrors();
    }

    /**
     * Delegates to getOutErrors on the interface handed in; OSHI reports a running count, not a
     * rate.
     */
    @Override
    public Long measure(NetworkIF nif) {
        return getOutErrors(nif);
    }
}
