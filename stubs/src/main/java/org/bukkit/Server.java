// Stand-in for the Bukkit server API: the server that holds the worlds, the players, the plugin manager and the scheduler.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	private final PrintStream out;
	private final Map<String, World> worlds = new LinkedHashMap<String, World>();
	// Every player that has joined this run, online or not, by lower-case name
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public Server(PrintStream out, String... worldNames) {
		this.out = out;
		for (String name : worldNames) {
			worlds.put(name, new World(name));
		}
		// Log lines go to the output as they come
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println(record.getMessage());
			}

			public void flush() {
				out.flush();
			}

			public void close() {
			}
		});
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	// This method finds a loaded world by its id, or gives null.
	public World getWorld(UUID uid) {
		for (World world : worlds.values()) {
			if (world.getUID().equals(uid)) {
				return world;
			}
		}
		return null;
	}

	public List<World> getWorlds() {
		return new ArrayList<World>(worlds.values());
	}

	// This method finds an online player by name, ignoring case, or gives null.
	public Player getPlayer(String name) {
		Player player = players.get(name.toLowerCase());
		return ((player != null) && player.isOnline()) ? player : null;
	}

	// This method finds an online player by id, or gives null.
	public Player getPlayer(UUID uniqueId) {
		for (Player player : players.values()) {
			if (player.isOnline() && player.getUniqueId().equals(uniqueId)) {
				return player;
			}
		}
		return null;
	}

	// This method gives every player that has joined this run, online or not.
	public OfflinePlayer[] getOfflinePlayers() {
		return players.values().toArray(new OfflinePlayer[0]);
	}

	// This method brings a player into the game, standing at 0 64 0 in the first world.
	public Player join(String name) {
		Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(name, new Location(getWorlds().get(0), 0, 64, 0), out));
		player.setOnline(true);
		return player;
	}

	// This method takes a player out of the game; they stay known offline.
	public void quit(Player player) {
		player.setOnline(false);
		pluginManager.callEvent(new PlayerQuitEvent(player));
	}
}
