/*
 * Reports CpuTicks.iowaitTime() as a Long on each sample, with measure delegating to the public
 * getIowaitTime helper.
 */
package gauges.cpu;

import gauges.base.CpuGauge;

import metrics.system.CpuTimesReader.CpuTicks;

public class CpuIowaitGauge extends CpuGauge<Long> {

    public CpuIowaitGauge(CpuTicks cpu, String metricName) {
        super(cpu, metricName);
    }

    public Long getIowaitTime(CpuTicks cpu) {
        return cpu.iowaitTime();
    }

    @Override
    public Long measure(CpuTicks cpu) {
        return getIowaitTime(cpu);
    }
}
