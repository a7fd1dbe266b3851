// Stand-in for the Paper server API (not Paper): a command that a plugin declares in plugin.yml.
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;

    public Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
}
