// Stand-in for the Paper server API (not Paper): a configuration in YAML, read and written with
// SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the YAML text; an empty text gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map", null);
        }
        values = root == null ? new LinkedHashMap<>() : (Map<Object, Object>) root;
    }

    public void save(File file) throws IOException {
        if (copiesDefaults()) copyDefaults();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }

    /** Reads the file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // Errors go to standard error here, while Bukkit's loadConfiguration logs them at
            // SEVERE through the server logger.
            System.err.println("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
