/*
 * Base for gauges reading one value from an OSHI FileSystem. The constructor calls measure once,
 * and getValue calls it on every read, returning null and logging at trace level if it throws.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.FileSystem;

@SuppressWarnings("WeakerAccess")
public abstract class FileSystemGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemGauge.class);
    private final FileSystem fileSystem;
    private final String metricName;

    /**
     * Unlike getValue, this first call has no try block, so an exception from measure aborts
     * construction.
     */
    public FileSystemGauge(FileSystem fileSystem, String metricName) {
        this.fileSystem = fileSystem;
        this.metricName = metricName;
        // initial sample; the result is discarded
        measure(fileSystem);
    }

    @Override
    public T getValue() {
        try {
            return measure(fileSystem);
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch file system metric {}", metricName, e);
            }
            return null;
        }
    }

    public abstract T measure(FileSystem fileSystem);
}
