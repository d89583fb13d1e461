// Stand-in for the Bukkit server API: only the members that Backbone, the example and the tests call.
package org.bukkit.plugin;

public enum ServicePriority {
    High
}
