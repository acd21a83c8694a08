/*
 * Reports CpuTicks.userTime() as a Long on each sample, with measure delegating to the public
 * getUserTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuUserGauge extends CpuGauge<Long> {

    public CpuUserGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getUserTime(CpuTicks cpu) {
        return cpu.userTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getUserTime(cpu);
    }
}
