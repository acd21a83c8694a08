/*
 * Gauge of the machine's available memory, built on HardwareGauge with a metric name.
 */
package gauges.memory;

import gauges.base.HardwareGauge;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Available memory in bytes, from GlobalMemory.getAvailable().
 */
public class MemoryAvailableGauge extends HardwareGauge<Long> {

    public MemoryAvailableGauge(HardwareAbstractionLayer hardware, String metricName) {
        super(hardware, metricName);
    }

    public Long getAvailable(HardwareAbstractionLayer hardware) {
        return hardware.getMemory().getAvailable();
    }

    /**
     * Delegates to getAvailable, which reads the memory of the hardware layer passed to this call.
     */
    @Override
    public Long measure(HardwareAbstractionLayer hardware) {
        return getAvailable(hardware);
    }
}
