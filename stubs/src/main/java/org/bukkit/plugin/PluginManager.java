// Stand-in for the Bukkit server API: loads the plugins, calls their event handlers and runs their commands.
package org.bukkit.plugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private record Handler(EventPriority priority, Listener listener, Method method) {
	}

	// The handlers in the order they run: by priority, then in the order they were registered
	private final List<Handler> handlers = new ArrayList<Handler>();
	// The commands that the plugins declare, by lower-case name
	private final Map<String, Command> commands = new HashMap<String, Command>();

	// This method loads each plugin.yml on the class path: it creates the main class, hands it the
	// server and its description, and enables it. The plugin is the executor of its commands.
	public void loadPlugins(Server server) throws Exception {
		Enumeration<URL> files = PluginManager.class.getClassLoader().getResources("plugin.yml");
		while (files.hasMoreElements()) {
			PluginDescriptionFile description;
			try (InputStream stream = files.nextElement().openStream()) {
				description = new PluginDescriptionFile(stream);
			}
			JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.init(server, description);
			for (Map.Entry<String, String> command : description.getCommands().entrySet()) {
				commands.put(command.getKey().toLowerCase(), new Command(command.getValue(), plugin));
			}
			plugin.onEnable();
		}
	}

	// This method finds the listener's @EventHandler methods, each taking one event.
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if ((annotation != null) && (method.getParameterCount() == 1)) {
				method.setAccessible(true);
				handlers.add(new Handler(annotation.priority(), listener, method));
			}
		}
		// The sort is stable, so handlers of one priority keep their order
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	// This method runs every handler that takes the event, in priority order, also after one cancelled it.
	public void callEvent(Object event) {
		for (Handler handler : handlers) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException oops) {
					throw new IllegalStateException(oops);
				}
			}
		}
	}

	// This method runs a typed command for the sender; a command that answers false gets its usage.
	public void dispatchCommand(CommandSender sender, String label, String[] args) {
		Command command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command '" + label + "'. ");
		} else if (! command.getExecutor().onCommand(sender, command, label, args)) {
			sender.sendMessage(command.getUsage());
		}
	}
}
