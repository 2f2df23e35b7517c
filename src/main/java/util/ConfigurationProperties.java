/*
 * Loads configuration.properties from the classpath once, on the first getInstance call, and
 * answers later lookups from memory. A missing or unreadable file is only logged. That leaves the
 * settings empty, so every lookup returns "" and the isAirtelProject flag reads as false.
 */
package util;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of configuration.properties, loaded once from the classpath.
 */
public class ConfigurationProperties {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationProperties.class);
    private static final String FILE_NAME = "configuration.properties";
    private static ConfigurationProperties instance;

    private final Properties properties = new Properties();

    private ConfigurationProperties() {
        try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                logger.error("{} is not on the classpath", FILE_NAME);
            } else {
                properties.load(in);
            }
        } catch (Exception e) {
            logger.error("Exception loading {}:", FILE_NAME, e);
        }
    }

    /**
     * synchronized so that threads racing on the first call still create and load only one
     * instance.
     */
    public static synchronized ConfigurationProperties getInstance() {
        if (instance == null) {
            instance = new ConfigurationProperties();
        }
        return instance;
    }

    /**
     * The trimmed value of the key, or "" when the key is missing.
     */
    public String getValue(String key) {
        // Trimming means a value with trailing spaces in the file still matches exactly, and a
        // missing key gives "" rather than null.
        return properties.getProperty(key, "").trim();
    }

    public boolean isAirtelProject() {
        // parseBoolean is true only for "true" in any letter case. "yes", "1" or a missing key all
        // give false.
        return Boolean.parseBoolean(getValue("airtel.project"));
    }
}
