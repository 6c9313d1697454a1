// Stand-in for the Bukkit server API: the block and item types that the plugin and the stand-in console use.
package org.bukkit;

public enum Material {
	AIR, STONE, WATER,
	COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, COMMAND_BLOCK_MINECART, REPEATING_COMMAND_BLOCK,
	COMPARATOR, REPEATER, NOTE_BLOCK, JUKEBOX, DEBUG_STICK
}
