/*
 * Reports CpuTicks.niceTime() as a Long on each sample, with measure delegating to the public
 * getNiceTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuNiceGauge extends CpuGauge<Long> {

    public CpuNiceGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getNiceTime(CpuTicks cpu) {
        return cpu.niceTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getNiceTime(cpu);
    }
}
