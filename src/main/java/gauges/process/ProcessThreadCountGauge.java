/*
 * Gauge of one process's thread count, built on ProcessGauge with a pid and a metric name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Thread count of the process, from OSProcess.getThreadCount().
 */
public class ProcessThreadCountGauge extends ProcessGauge<Integer> {

    public ProcessThreadCountGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Integer getThreadCount(OSProcess process) {
        return process.getThreadCount();
    }

    /**
     * Delegates to getThreadCount on the process handed in; the Integer is boxed from OSHI's int.
     */
    @Override
    public Integer measure(OSProcess process) {
        return getThreadCount(process);
    }
}
