// Stand-in for the Bukkit server API: what a plugin's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

	private final String name;
	private final String main;
	// Each declared command's name mapped to its usage
	private final Map<String, String> commands = new LinkedHashMap<String, String>();

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream) {
		Map<String, Object> yaml = new Yaml().load(stream);
		name = String.valueOf(yaml.get("name"));
		main = String.valueOf(yaml.get("main"));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yaml.get("commands");
		if (declared != null) {
			for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
				commands.put(command.getKey(), String.valueOf(command.getValue().get("usage")));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getMain() {
		return main;
	}

	public Map<String, String> getCommands() {
		return commands;
	}
}
