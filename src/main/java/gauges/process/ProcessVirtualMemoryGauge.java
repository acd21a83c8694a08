/*
 * Gauge of one process's virtual memory size, built on ProcessGauge with a pid and a metric name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Virtual memory size in bytes of the process, from OSProcess.getVirtualSize().
 */
public class ProcessVirtualMemoryGauge extends ProcessGauge<Long> {

    public ProcessVirtualMemoryGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getVirtualSize(OSProcess process) {
        return process.getVirtualSize();
    }

    /**
     * Delegates to getVirtualSize on the process handed in, giving its current size rather than a
     * total.
     */
    @Override
    public Long measure(OSProcess process) {
        return getVirtualSize(process);
    }
}
