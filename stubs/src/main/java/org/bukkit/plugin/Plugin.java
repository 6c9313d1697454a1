// Stand-in for the Bukkit server API: a plugin, as handed to the plugin manager and the scheduler.
package org.bukkit.plugin;

public interface Plugin {
}
