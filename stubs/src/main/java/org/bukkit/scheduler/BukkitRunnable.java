// Stand-in for the Paper server API (not Paper): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        // Unlike Bukkit, this returns no BukkitTask and does not refuse a second scheduling.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
