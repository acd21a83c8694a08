/*
 * Reports CpuTicks.totalTime() as a Long on each sample, with measure delegating to the public
 * getTotalTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuTotalGauge extends CpuGauge<Long> {

    public CpuTotalGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getTotalTime(CpuTicks cpu) {
        return cpu.totalTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getTotalTime(cpu);
    }
}
