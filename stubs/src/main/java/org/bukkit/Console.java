// Stand-in for a Bukkit server's console: starts the server with its plugins, then runs the lines it reads.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class Console {

	private final Server server;
	private final PrintStream out;
	private final CommandSender sender;

	public Console(Server server, PrintStream out) {
		this.server = server;
		this.out = out;
		this.sender = message -> out.println("[console] " + message);
	}

	// This method starts the server with the worlds named as arguments and reads console lines from standard input.
	public static void main(String[] args) throws Exception {
		start(System.out, args).run(new BufferedReader(new InputStreamReader(System.in)));
	}

	// This method starts a server with the named worlds ("world" when none) and loads its plugins.
	public static Console start(PrintStream out, String... worldNames) throws Exception {
		Server server = new Server(out, (worldNames.length > 0) ? worldNames : new String[] {"world"});
		server.getPluginManager().loadPlugins(server);
		return new Console(server, out);
	}

	public Server getServer() {
		return server;
	}

	// This method runs each line until the end of input; blank lines and lines that start with # are skipped.
	public void run(BufferedReader input) throws IOException {
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			line = line.trim();
			if (! line.isEmpty() && ! line.startsWith("#")) {
				try {
					runLine(line.split("\\s+"));
				} catch (RuntimeException oops) {
					out.println("Cannot run '" + line + "': " + oops.getMessage());
				}
			}
		}
	}

	// This method runs one line, split into words.
	private void runLine(String[] words) {
		if (words[0].startsWith("/")) {
			server.getPluginManager().dispatchCommand(sender, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
		} else if ((words.length > 1) && words[1].startsWith("/")) {
			server.getPluginManager().dispatchCommand(player(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
		} else if (words[0].equals("join")) {
			server.join(words[1]);
		} else if (words[0].equals("quit")) {
			server.quit(player(words[1]));
		} else if (words[0].equals("op")) {
			player(words[1]).setOp(true);
		} else if (words[0].equals("hold")) {
			ItemStack item = new ItemStack(material(words[2]));
			if ((words.length > 3) && words[3].equals("off")) {
				player(words[1]).getInventory().setItemInOffHand(item);
			} else {
				player(words[1]).getInventory().setItemInMainHand(item);
			}
		} else if (words[0].equals("place")) {
			Player player = player(words[1]);
			Block block = block(words[2], words, 3);
			Material before = block.getType();
			block.setType(material(words[6]));
			if (! call(new BlockPlaceEvent(block, player), "placed")) {
				block.setType(before);
			}
		} else if (words[0].equals("break")) {
			player(words[1]);
			Block block = block(words[2], words, 3);
			if (call(new BlockBreakEvent(block), "broken")) {
				block.setType(Material.AIR);
			}
		} else if (words[0].equals("click")) {
			Player player = player(words[1]);
			call(new PlayerInteractEvent(player, (words.length > 2) ? block(words[2], words, 3) : null), "allowed");
		} else if (words[0].equals("flow")) {
			Block from = block(words[1], words, 2);
			Block to = block(words[1], words, 5);
			if (call(new BlockFromToEvent(from, to), "flowed")) {
				to.setType(from.getType());
			}
		} else if (words[0].equals("wait")) {
			server.getScheduler().advance(Long.parseLong(words[1]));
		} else {
			throw new IllegalArgumentException("unknown word '" + words[0] + "'");
		}
	}

	// This method calls the event, prints what came of it, and answers true when it was not cancelled.
	private boolean call(Cancellable event, String done) {
		server.getPluginManager().callEvent(event);
		out.println(event.isCancelled() ? "cancelled" : done);
		return ! event.isCancelled();
	}

	// This method finds the online player with the name.
	private Player player(String name) {
		Player player = server.getPlayer(name);
		if (player == null) {
			throw new IllegalArgumentException("no player '" + name + "' is online");
		}
		return player;
	}

	// This method finds the block in the named world at the coordinates that start at words[index].
	private Block block(String worldName, String[] words, int index) {
		World world = server.getWorld(worldName);
		if (world == null) {
			throw new IllegalArgumentException("unknown world '" + worldName + "'");
		}
		return world.getBlockAt(Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]));
	}

	// This method finds the material with the name, ignoring case.
	private Material material(String name) {
		try {
			return Material.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException oops) {
			throw new IllegalArgumentException("unknown material '" + name + "'");
		}
	}
}
