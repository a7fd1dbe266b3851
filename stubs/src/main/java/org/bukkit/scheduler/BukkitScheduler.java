// Stand-in for the Paper server API (not Paper): runs tasks on the server's main thread, counted in
// ticks (20 a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        // The plugin argument is ignored here, while Bukkit refuses tasks from a disabled plugin
        // and cancels a plugin's tasks when it is disabled.
        tasks.add(new Task(task, currentTick + 1, 0));
    }

    /** Runs the task after delay ticks, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) continue;
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            task.runnable.run();
        }
    }
}
