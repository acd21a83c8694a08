/*
 * Base for Codahale gauges that each read one value from a shared CpuTicks object. Subclasses
 * supply measure; the constructor samples once, and getValue samples again on every read, turning
 * any exception into null.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import metrics.system.CpuTimesReader.CpuTicks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public abstract class CpuGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(CpuGauge.class);
    private final CpuTicks cpu;
    private final String metricName;

    /**
     * Unlike getValue, the first measure call has no try block, so an exception from it aborts
     * construction; it also runs before any subclass constructor body.
     */
    public CpuGauge(CpuTicks cpu, String metricName) {
        this.cpu = cpu;
        this.metricName = metricName;
        // initial sample; the result is discarded
        measure(cpu);
    }

    @Override
    public T getValue() {
        try {
            return measure(cpu);
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch CPU metric {}", metricName, e);
            }
            return null;
        }
    }

    public abstract T measure(CpuTicks cpu);
}
