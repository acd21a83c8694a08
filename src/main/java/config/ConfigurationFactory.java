/*
 * Loads config.properties from the class path once per class loader and hands every caller the
 * same ConfigurationService.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Hands out the one ConfigurationService of this JVM, loaded from config.properties on the class
 * path.
 */
public final class ConfigurationFactory {

    /**
     * Runs when the class is first used, so a load failure surfaces as ExceptionInInitializerError
     * on that first use.
     */
    private static final ConfigurationService INSTANCE = new ConfigurationService(load());

    private ConfigurationFactory() {
    }

    public static ConfigurationService getInstance() {
        return INSTANCE;
    }

    private static Properties load() {
        final Properties properties = new Properties();
        try (InputStream in = ConfigurationFactory.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (final IOException e) {
            // Wrapped because a static initializer cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
