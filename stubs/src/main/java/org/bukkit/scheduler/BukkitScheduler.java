// Stand-in for the Bukkit server API: runs tasks after a delay in ticks, as the console lets time pass.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private record Task(long due, int id, Runnable runnable) {
	}

	private final PriorityQueue<Task> tasks = new PriorityQueue<Task>(Comparator.comparingLong(Task::due).thenComparingInt(Task::id));
	private long now = 0;
	private int lastId = 0;

	// This method runs the task once, delay ticks from now, and gives the task's id.
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		lastId ++;
		tasks.add(new Task(now + delay, lastId, task));
		return lastId;
	}

	// This method lets ticks pass, running each task that falls due, in order.
	public void advance(long ticks) {
		long end = now + ticks;
		while (! tasks.isEmpty() && (tasks.peek().due() <= end)) {
			Task task = tasks.poll();
			now = task.due();
			task.runnable().run();
		}
		now = end;
	}
}
