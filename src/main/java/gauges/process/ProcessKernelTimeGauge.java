/*
 * Gauge of one process's time spent in the kernel, built on ProcessGauge with a pid and a metric
 * name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Milliseconds spent in the kernel of the process, from OSProcess.getKernelTime().
 */
public class ProcessKernelTimeGauge extends ProcessGauge<Long> {

    public ProcessKernelTimeGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getKernelTime(OSProcess process) {
        return process.getKernelTime();
    }

    /**
     * Delegates to getKernelTime on the process handed in; the time accumulates over the process's
     * life.
     */
    @Override
    public Long measure(OSProcess process) {
        return getKernelTime(process);
    }
}
