// Stand-in for the Paper server API (not Paper): an online player of the console server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final List<String> permissions;
    private final UUID uuid;

    /** The UUID comes from the name, as on an offline-mode server, so a player keeps it on rejoining. */
    public Player(Server server, String name, List<String> permissions) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Server.plain(message));
    }

    /** "*" grants every permission. */
    @Override
    public boolean hasPermission(String permission) {
        // Here "*" grants every permission, while Paper itself gives "*" no special meaning.
        return permissions.contains("*") || permissions.contains(permission);
    }

    @Override
    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    /** Like Paper, refuses a kick off the main thread. */
    public void kick(Component reason) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("player kick off the main thread");
        server.print(name + " was kicked: " + Server.plain(reason));
        server.removePlayer(this);
    }
}
