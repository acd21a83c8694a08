/*
 * Gauge of the disk bytes read by one process, built on ProcessGauge with a pid and a metric name.
 */
package gauges.process;

import gauges.base.ProcessGauge;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Bytes read from disk of the process, from OSProcess.getBytesRead().
 */
public class ProcessDiskBytesReadGauge extends ProcessGauge<Long> {

    public ProcessDiskBytesReadGauge(OperatingSystem os, int pid, String metricName) {
        super(os, pid, metricName);
    }

    public Long getBytesRead(OSProcess process) {
        return process.getBytesRead();
    }

    /**
     * Delegates to getBytesRead on the process handed in; OSHI reports a running total, not a
     * rate.
     */
    @Override
    public Long measure(OSProcess process) {
        return getBytesRead(process);
    }
}
