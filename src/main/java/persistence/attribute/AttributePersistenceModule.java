package persistence.attribute;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import cluster.NodeIdProvider;

import concurrent.NamedThreadFactory;

import config.ConfigurationFactory;
import config.ConfigurationService;

import context.PersistenceContext;

import executor.ExecutorQualifier;

import inject.StoreQualifier;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes one node of the attribute store: each node gets its own injector of this module, and the
 * nodes of one cluster in this JVM share the map they are handed, through which they find each
 * other.
 */
public class AttributePersistenceModule extends AbstractModule {

    private final ConcurrentMap<String, AttributePersistence> cluster;

    public AttributePersistenceModule(final ConcurrentMap<String, AttributePersistence> cluster) {
        this.cluster = cluster;
    }

    @Override
    protected void configure() {
        bind(ConfigurationService.class).toInstance(ConfigurationFactory.getInstance());
        // Singleton per injector, so each node has exactly one AttributePersistence, the one its
        // context provides.
        bind(AttributePersistence.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    @StoreQualifier
    PersistenceContext persistenceContext(final NodeIdProvider nodeIdProvider, final Provider<AttributePersistence> node) {
        // Every node's context gets the same cluster map, and that map is how the nodes in this
        // JVM reach each other.
        return new PersistenceContext(nodeIdProvider.getNodeId(), cluster, node);
    }

    @Provides
    @Singleton
    @ExecutorQualifier
    ListeningExecutorService executor() {
        // A cached pool grows threads with demand and reclaims the idle ones. Each node gets its
        // own pool, since the injector is per node.
        return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(NamedThreadFactory.create("Attribute-Executor-%d")));
    }
}
