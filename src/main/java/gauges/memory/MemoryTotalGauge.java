/*
 * Gauge of the machine's total memory, built on HardwareGauge with a metric name.
 */
package gauges.memory;

import gauges.base.HardwareGauge;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Total memory in bytes, from GlobalMemory.getTotal().
 */
public class MemoryTotalGauge extends HardwareGauge<Long> {

    public MemoryTotalGauge(HardwareAbstractionLayer hardware, String metricName) {
        super(hardware, metricName);
    }

    public Long getTotal(HardwareAbstractionLayer hardware) {
        return hardware.getMemory().getTotal();
    }

    /**
     * Delegates to getTotal, which reads the memory of the hardware layer passed to this call.
     */
    @Override
    public Long measure(HardwareAbstractionLayer hardware) {
        return getTotal(hardware);
    }
}
