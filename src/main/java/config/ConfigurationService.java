package config;

import java.util.Properties;

/**
 * Settings read from the shipped properties file; a JVM system property of the same name
 * overrides the file's value.
 */
public class ConfigurationService {

    private final Properties properties;

    ConfigurationService(final Properties properties) {
        this.properties = properties;
    }

    public boolean getBoolean(final String key) {
        // Null, or any text other than "true" in any case, gives false.
        return Boolean.parseBoolean(get(key));
    }

    public int getInt(final String key) {
        return Integer.parseInt(get(key));
    }

    private String get(final String key) {
        // The system property wins. Otherwise the file's value is used, or null when neither has
        // the key.
        return System.getProperty(key, properties.getProperty(key));
    }
}
