// Stand-in for the Paper server API (not Paper): thrown when a configuration text is not valid YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
