/*
 * Base for gauges reading one value from a named network interface. On every read, getValue lists
 * the interfaces, keeps the one whose name equals interfaceName and passes it to measure. No match
 * or any exception gives null; only the exception case is logged.
 */
package gauges.base;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

@SuppressWarnings("WeakerAccess")
public abstract class NetworkGauge<T> implements Gauge<T> {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkGauge.class);
    private final HardwareAbstractionLayer hardware;
    private final String interfaceName;
    private final String metricName;

    /**
     * The warm-up sample always uses the first interface, whatever interfaceName is; with none it
     * is skipped, and its exceptions are not caught.
     */
    public NetworkGauge(HardwareAbstractionLayer hardware, String interfaceName, String metricName) {
        this.hardware = hardware;
        this.interfaceName = interfaceName;
        this.metricName = metricName;

        // initial sample on the first interface; the result is discarded
        final NetworkIF[] networkIFs = hardware.getNetworkIFs();
        if (networkIFs.length > 0) {
            measure(networkIFs[0]);
        }
    }

    @Override
    public T getValue() {
        try {
            final NetworkIF[] networkIFs = hardware.getNetworkIFs();

            // the last interface with a matching name wins
            NetworkIF nif = null;
            // There is no break, so every interface is scanned: with names eth0, eth1, eth0, the
            // third entry is used.
            for (NetworkIF n : networkIFs) {
                if (n.getName().equals(interfaceName)) {
                    nif = n;
                }
            }

            if (nif == null) {
                return null;
            }

            return measure(nif);
        }
        catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("not able to fetch network metric {}", metricName, e);
            }
            return null;
        }
    }

    public abstract T measure(NetworkIF nif);
}
