// Stand-in for the Bukkit server API: the particle that the plugin shows.
package org.bukkit;

public enum Particle {
	FIREWORKS_SPARK
}
