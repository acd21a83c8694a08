/*
 * Reports CpuTicks.systemTime() as a Long on each sample, with measure delegating to the public
 * getSystemTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuSysGauge extends CpuGauge<Long> {

    public CpuSysGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getSystemTime(CpuTicks cpu) {
        return cpu.systemTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getSystemTime(cpu);
    }
}
