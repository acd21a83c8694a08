/*
 * Reports CpuTicks.irqTime() as a Long on each sample, with measure delegating to the public
 * getIrqTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuIrqGauge extends CpuGauge<Long> {

    public CpuIrqGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getIrqTime(CpuTicks cpu) {
        return cpu.irqTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getIrqTime(cpu);
    }
}
