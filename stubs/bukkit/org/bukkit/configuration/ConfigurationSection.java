// Stand-in for the Bukkit server API: only the members that Backbone, the example and the tests call.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * deep is ignored, unlike Bukkit, where true also lists nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return map.keySet();
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public void set(String path, Object value) {
        // Null is stored under the key, unlike Bukkit, where setting null removes it.
        parent(path, true).put(path.substring(path.lastIndexOf('.') + 1), value);
    }

    private Object get(String path) {
        Map<String, Object> parent = parent(path, false);
        return parent == null ? null : parent.get(path.substring(path.lastIndexOf('.') + 1));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> current = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                if (!create) return null;
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        return current;
    }
}
