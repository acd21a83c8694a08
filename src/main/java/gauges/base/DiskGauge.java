/*
 * Base for gauges that read one value from a named disk. On every read, getValue fetches the disk
 * list from the hardware layer, picks the store whose name equals diskName and hands it to the
 * subclass's measure. A missing disk or any exception yields null; only the exception is logged,
 * at trace level, naming the metric.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

@SuppressWarnings("WeakerAccess")
public abstract class DiskGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DiskGauge.class);
    private final HardwareAbstractionLayer hardware;
    private final String diskName;
    private final String metricName;

    /**
     * The warm-up sample always uses the first store, whatever diskName is; with no disks it is
     * skipped, and exceptions here are not caught.
     */
    public DiskGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        this.hardware = hardware;
        this.diskName = diskName;
        this.metricName = metricName;

        // initial sample on the first disk; the result is discarded
        final HWDiskStore[] diskStores = hardware.getDiskStores();
        if (diskStores.length > 0) {
            measure(diskStores[0]);
        }
    }

    @Override
    public T getValue() {
        try {
            final HWDiskStore[] diskStores = hardware.getDiskStores();

            HWDiskStore store = null;
            for (HWDiskStore d : diskStores) {
                // Exact, case-sensitive match; the break makes the first matching store win.
                if (d.getName().equals(diskName)) {
                    store = d;
                    break;
                }
            }

            if (store == null) {
                return null;
            }

            return measure(store);
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch disk metric {}", metricName, e);
            }
            return null;
        }

    }

    public abstract T measure(HWDiskStore diskStore);
}
