// Stand-in for the Bukkit server API: a point in a world.
package org.bukkit;

public class Location {

	private World world;
	private double x;
	private double y;
	private double z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	// This method gives the coordinate of the block that holds the point.
	public int getBlockX() {
		return (int) Math.floor(x);
	}

	// This method gives the coordinate of the block that holds the point.
	public int getBlockY() {
		return (int) Math.floor(y);
	}

	// This method gives the coordinate of the block that holds the point.
	public int getBlockZ() {
		return (int) Math.floor(z);
	}
}
