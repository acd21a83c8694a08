/*
 * Gauge of the machine's used swap space, built on HardwareGauge with a metric name.
 */
package gauges.memory;

import gauges.base.HardwareGauge;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Used swap in bytes, from GlobalMemory.getSwapUsed().
 */
public class SwapUsedGauge extends HardwareGauge<Long> {

    public SwapUsedGauge(HardwareAbstractionLayer hardware, String metricName) {
        super(hardware, metricName);
    }

    public Long getSwapUsed(HardwareAbstractionLayer hardware) {
        return hardware.getMemory().getSwapUsed();
    }

    /**
     * Delegates to getSwapUsed, which reads the memory of the hardware layer passed to this call.
     */
    @Override
    public Long measure(HardwareAbstractionLayer hardware) {
        return getSwapUsed(hardware);
    }
}
