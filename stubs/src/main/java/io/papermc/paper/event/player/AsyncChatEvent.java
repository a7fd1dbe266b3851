// Stand-in for the Paper server API (not Paper): fired when a player chats; a cancelled message is
// shown to nobody.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class AsyncChatEvent {

    private final Player player;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
