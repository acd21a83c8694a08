/*
 * Gauge of one process's resident memory, built on ProcessGauge with a pid and a metric name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Resident set size in bytes of the process, from OSProcess.getResidentSetSize().
 */
public class ProcessResidentSetSizeGauge extends ProcessGauge<Long> {

    public ProcessResidentSetSizeGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getResidentSetSize(OSProcess process) {
        return process.getResidentSetSize();
    }

    /**
     * Delegates to getResidentSetSize on the process handed in, giving its current size rather
     * than a total.
     */
    @Override
    public Long measure(OSProcess process) {
        return getResidentSetSize(process);
    }
}
