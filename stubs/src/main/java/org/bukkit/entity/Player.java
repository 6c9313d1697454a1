// Stand-in for the Bukkit server API: a player, who prints what they are sent and shown.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements OfflinePlayer, CommandSender {

	private final String name;
	// Derived from the name, so that a player keeps their id from run to run
	private final UUID uniqueId;
	private final PrintStream out;
	private final PlayerInventory inventory = new PlayerInventory();
	private final Location location;
	private boolean op = false;
	private boolean online = false;

	public Player(String name, Location location, PrintStream out) {
		this.name = name;
		this.uniqueId = UUID.nameUUIDFromBytes(("player:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
		this.location = location;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	// This method gives a new Location each call, so that a caller may change it.
	public Location getLocation() {
		return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
	}

	// This method prints a message sent to the player.
	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	// This method prints a particle that only this player sees.
	public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double speed) {
		String world = (location.getWorld() == null) ? "(no world)" : location.getWorld().getName();
		out.println("[" + name + " sees " + particle + " at " + world + " " + location.getX() + " " + location.getY() + " " + location.getZ() + "]");
	}
}
