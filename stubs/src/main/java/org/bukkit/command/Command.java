// Stand-in for the Bukkit server API: a command that a plugin.yml declares, and the executor that runs it.
package org.bukkit.command;

public class Command {

	private final String usage;
	private final CommandExecutor executor;

	public Command(String usage, CommandExecutor executor) {
		this.usage = usage;
		this.executor = executor;
	}

	public String getUsage() {
		return usage;
	}

	public CommandExecutor getExecutor() {
		return executor;
	}
}
