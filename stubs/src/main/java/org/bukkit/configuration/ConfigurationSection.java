// Stand-in for the Paper server API (not Paper): a tree of values read by dotted paths such as
// "spam.ignore-case". A value missing here is looked up in the defaults, when there are any.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected Map<Object, Object> values;
    protected ConfigurationSection defaults;

    public ConfigurationSection(Map<Object, Object> values) {
        this.values = values;
    }

    private static Object find(Map<?, ?> values, String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Sets every default value that this section lacks. */
    protected void copyDefaults() {
        for (String path : defaults.getKeys(true)) {
            Object value = defaults.get(path);
            if (!(value instanceof Map) && find(values, path) == null) set(path, value);
        }
    }

    /** The keys of this section; with deep, also those of the sections below it, as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(values, "", deep, keys);
        return keys;
    }

    private static void collectKeys(Map<?, ?> map, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof Map<?, ?> child) collectKeys(child, key + ".", true, keys);
        }
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<Object, Object> map = values;
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<Object, Object>) map.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        if (value == null) {
            map.remove(keys[keys.length - 1]);
        } else {
            map.put(keys[keys.length - 1], value);
        }
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // The new section has no defaults, unlike Bukkit, where a section taken from a
        // configuration still falls back to the defaults under that path.
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        // Only a stored String is returned; Bukkit's getString turns other values, such as
        // numbers, into text.
        return get(path) instanceof String value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** The strings in the list at path; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Non-string items are dropped, while Bukkit converts numbers, booleans and
                // characters in the list to strings.
                if (item instanceof String text) result.add(text);
            }
        }
        return result;
    }

    /** The maps in the list at path, as written; empty when there is no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) result.add(map);
            }
        }
        return result;
    }
}
