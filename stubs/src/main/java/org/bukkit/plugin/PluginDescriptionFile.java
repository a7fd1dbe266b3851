// Stand-in for the Paper server API (not Paper): what a plugin's plugin.yml declares.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<Command> commands = new ArrayList<>();

    public PluginDescriptionFile(YamlConfiguration yaml) {
        // A missing name or main stays null and a missing version becomes empty here, where Bukkit
        // throws InvalidDescriptionException.
        this.name = yaml.getString("name", null);
        this.version = yaml.getString("version", "");
        this.main = yaml.getString("main", null);
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section == null) return;
        for (String command : section.getKeys(false)) {
            commands.add(new Command(command, yaml.getString("commands." + command + ".usage", "/" + command),
                    yaml.getStringList("commands." + command + ".aliases")));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<Command> getCommands() { return commands; }
}
