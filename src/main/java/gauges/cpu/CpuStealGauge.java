/*
 * Reports CpuTicks.stealTime() as a Long on each sample, with measure delegating to the public
 * getStealTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuStealGauge extends CpuGauge<Long> {

    public CpuStealGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getStealTime(CpuTicks cpu) {
        return cpu.stealTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getStealTime(cpu);
    }
}
