// Stand-in for the Paper server API (not Paper): whoever runs a command, a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);

    String getName();
}
