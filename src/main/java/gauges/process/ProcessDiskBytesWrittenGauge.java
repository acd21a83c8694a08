/*
 * Gauge of the disk bytes written by one process, built on ProcessGauge with a pid and a metric
 * name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Bytes written to disk of the process, from OSProcess.getBytesWritten().
 */
public class ProcessDiskBytesWrittenGauge extends ProcessGauge<Long> {

    public ProcessDiskBytesWrittenGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getBytesWritten(OSProcess process) {
        return process.getBytesWritten();
    }

    /**
     * Delegates to getBytesWritten on the process handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(OSProcess process) {
        return getBytesWritten(process);
    }
}
