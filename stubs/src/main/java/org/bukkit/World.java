// Stand-in for the Bukkit server API: a world that keeps the type of each block placed in it for this run.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {

	private final String name;
	// Derived from the name, so that a world keeps its id from run to run
	private final UUID uid;
	private final Map<String, Material> types = new HashMap<String, Material>();

	public World(String name) {
		this.name = name;
		this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	public UUID getUID() {
		return uid;
	}

	// This method gives the world's seed, taken from its id.
	public long getSeed() {
		return uid.getMostSignificantBits();
	}

	// This method gives the block at a spot.
	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	// This method gives the type of the block at a spot: AIR where nothing was placed.
	public Material getType(int x, int y, int z) {
		return types.getOrDefault(x + " " + y + " " + z, Material.AIR);
	}

	// This method sets the type of the block at a spot.
	public void setType(int x, int y, int z, Material type) {
		types.put(x + " " + y + " " + z, type);
	}
}
