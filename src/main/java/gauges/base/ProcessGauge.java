/*
 * Base for gauges reading one value from a single process. The process is looked up by pid through
 * the operating system on every getValue call and passed to the subclass's measure. A null lookup
 * or any exception yields null, each with a trace message.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

@SuppressWarnings("WeakerAccess")
public abstract class ProcessGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessGauge.class);
    private final OperatingSystem os;
    private final int pid;
    private final String metricName;

    /**
     * If getProcess returns null, the warm-up sample is skipped silently; exceptions from the
     * lookup or from measure are not caught.
     */
    public ProcessGauge(OperatingSystem os, int pid, String metricName) {
        this.os = os;
        this.pid = pid;
        this.metricName = metricName;

        // initial sample; the result is discarded
        final OSProcess process = os.getProcess(pid);

        if (process != null) {
            measure(process);
        }
    }

    @Override
    public T getValue() {
        try {
            final OSProcess process = os.getProcess(pid);

            if (process != null) {
                return measure(process);
            }

            // Unlike the exception path, this message names the pid rather than metricName.
            LOG.trace("not able to fetch process information for PID {}", pid);
            return null;
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch metric {}", metricName, e);
            }
            return null;
        }
    }

    public abstract T measure(OSProcess process);
}
