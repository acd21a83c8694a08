/*
 * Reports CpuTicks.softIrqTime() as a Long on each sample, with measure delegating to the public
 * getSoftIrqTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuSoftirqGauge extends CpuGauge<Long> {

    public CpuSoftirqGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getSoftIrqTime(CpuTicks cpu) {
        return cpu.softIrqTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getSoftIrqTime(cpu);
    }
}
