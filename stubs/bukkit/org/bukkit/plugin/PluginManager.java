// Stand-in for the Bukkit server API: only the members that Backbone, the example and the tests call.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    private final List<Plugin> enabled = new ArrayList<>();

    public void enablePlugin(Plugin plugin) {
        enabled.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugins() {
        List<Plugin> plugins = new ArrayList<>(enabled);
        enabled.clear();
        for (Plugin plugin : plugins) {
            plugin.onDisable();
        }
    }
}
