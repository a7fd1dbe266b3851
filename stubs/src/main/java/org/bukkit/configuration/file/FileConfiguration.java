// Stand-in for the Paper server API (not Paper): a configuration that is read from and saved to a
// file.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /** With copyDefaults, a save writes the default values that the file lacks too. */
    public final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    private final Options options = new Options();

    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public Options options() {
        return options;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    protected boolean copiesDefaults() {
        return options.copyDefaults && defaults != null;
    }
}
