/*
 * Base for gauges reading one value from the whole hardware abstraction layer. Subclasses supply
 * measure, which runs once at construction and again on each getValue, where any exception becomes
 * null with a trace log.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HardwareAbstractionLayer;

@SuppressWarnings("WeakerAccess")
public abstract class HardwareGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareGauge.class);
    private final String metricName;
    private final HardwareAbstractionLayer hardware;

    /**
     * An exception from the first measure call is not caught and aborts construction.
     */
    public HardwareGauge(HardwareAbstractionLayer hardware, String metricName) {
        this.metricName = metricName;
        this.hardware = hardware;
        // initial sample; the result is discarded
        measure(hardware);
    }

    @Override
    public T getValue() {
        try {
            return measure(hardware);
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch metric {}", metricName, e);
            }
            return null;
        }
    }

    public abstract T measure(HardwareAbstractionLayer hardware);
}
