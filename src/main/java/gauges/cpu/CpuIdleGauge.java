/*
 * Reports CpuTicks.idleTime() as a Long on each sample, with measure delegating to the public
 * getIdleTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuIdleGauge extends CpuGauge<Long> {

    public CpuIdleGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getIdleTime(CpuTicks cpu) {
        return cpu.idleTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getIdleTime(cpu);
    }
}
