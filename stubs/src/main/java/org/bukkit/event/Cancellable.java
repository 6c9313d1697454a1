// Stand-in for the Bukkit server API: the base of an event that a handler may cancel; it keeps its flag.
package org.bukkit.event;

public abstract class Cancellable {

	private boolean cancelled = false;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
