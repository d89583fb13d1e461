// Stand-in for the Bukkit server API: only the members that Backbone, the example and the tests call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();

    public String getIp() {
        return "";
    }

    /**
     * Always 25565; Bukkit returns the configured port.
     */
    public int getPort() {
        return 25565;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }
}
