/*
 * Gauge of one process's time spent in user space, built on ProcessGauge with a pid and a metric
 * name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Milliseconds spent in user space of the process, from OSProcess.getUserTime().
 */
public class ProcessUserTimeGauge extends ProcessGauge<Long> {

    public ProcessUserTimeGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getUserTime(OSProcess process) {
        return process.getUserTime();
    }

    /**
     * Delegates to getUserTime on the process handed in; the time accumulates over the process's
     * life.
     */
    @Override
    public Long measure(OSProcess process) {
        return getUserTime(process);
    }
}
