/*
 * Builds the cluster settings once, when injected, from the configuration service and exposes them
 * as an immutable Configuration that holds a Replication. As a singleton, every user within one
 * injector shares the same object.
 */
package cluster;

import config.ConfigurationService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The cluster's configuration, read from the settings.
 */
@Singleton
public class ClusterConfig {

    private final Configuration configuration;

    @Inject
    public ClusterConfig(final ConfigurationService configurationService) {
        // The replica count is read only here, so a changed property affects only a new instance.
        // A missing or non-numeric value makes getInt throw NumberFormatException, and injection
        // then fails.
        this.configuration = new Configuration(new Replication(configurationService.getInt("cluster.replication.replica-count")));
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static class Configuration {

        private final Replication replication;

        Configuration(final Replication replication) {
            this.replication = replication;
        }

        public Replication getReplication() {
            return replication;
        }
    }

    public static class Replication {

        private final int replicaCount;

        Replication(final int replicaCount) {
            this.replicaCount = replicaCount;
        }

        /**
         * How many other nodes each write is replicated to.
         */
        public int getReplicaCount() {
            return replicaCount;
        }
    }
}
