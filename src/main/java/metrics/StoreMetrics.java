package metrics;

import javax.inject.Singleton;

/**
 * The metrics of a node's stores; the stores of this library report none yet.
 */
@Singleton
public class StoreMetrics {
}
