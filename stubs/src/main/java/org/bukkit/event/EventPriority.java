// Stand-in for the Paper server API (not Paper): handlers are called in this order, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
