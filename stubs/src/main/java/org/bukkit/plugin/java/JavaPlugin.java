// Stand-in for the Bukkit server API: the base of a plugin's main class.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {

	private Server server;
	private PluginDescriptionFile description;

	// This method hands the plugin its server and its plugin.yml, before onEnable.
	public final void init(Server server, PluginDescriptionFile description) {
		this.server = server;
		this.description = description;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Server getServer() {
		return server;
	}

	// This method is called when the server enables the plugin.
	public void onEnable() {
	}

	// This method runs the plugin's commands; a plugin that runs none answers false.
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
