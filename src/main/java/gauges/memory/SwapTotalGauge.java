/*
 * Gauge of the machine's total swap space, built on HardwareGauge with a metric name.
 */
package gauges.memory;

import gauges.base.HardwareGauge;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Total swap in bytes, from GlobalMemory.getSwapTotal().
 */
public class SwapTotalGauge extends HardwareGauge<Long> {

    public SwapTotalGauge(HardwareAbstractionLayer hardware, String metricName) {
        super(hardware, metricName);
    }

    public Long getSwapTotal(HardwareAbstractionLayer hardware) {
        return hardware.getMemory().getSwapTotal();
    }

    /**
     * Delegates to getSwapTotal, which reads the memory of the hardware layer passed to this call.
     */
    @Override
    public Long measure(HardwareAbstractionLayer hardware) {
        return getSwapTotal(hardware);
    }
}
