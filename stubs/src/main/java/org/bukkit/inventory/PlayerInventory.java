// Stand-in for the Bukkit server API: a player's two hands; an empty hand holds AIR.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

	private ItemStack mainHand = new ItemStack(Material.AIR);
	private ItemStack offHand = new ItemStack(Material.AIR);

	public ItemStack getItemInMainHand() {
		return mainHand;
	}

	public ItemStack getItemInOffHand() {
		return offHand;
	}

	public void setItemInMainHand(ItemStack item) {
		mainHand = item;
	}

	public void setItemInOffHand(ItemStack item) {
		offHand = item;
	}
}
