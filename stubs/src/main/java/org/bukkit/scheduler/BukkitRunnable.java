// Stand-in for the Bukkit server API: a task that the stand-in server runs on its ticks, or on
// a thread of its own when asynchronous.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private long next;
    private long period;
    private boolean cancelled;

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.period = period;
        next = Bukkit.getServer().schedule(this, delay);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) { runTaskTimer(plugin, delay, 0); }

    public void runTaskAsynchronously(JavaPlugin plugin) { new Thread(this).start(); }

    public void cancel() { cancelled = true; }

    /** Runs the task if it is due on this tick; false once it is done or cancelled. */
    public boolean runIfDue(long tick) {
        if (!cancelled && tick >= next) {
            run();
            next = tick + period;
            cancelled |= period <= 0;
        }
        return !cancelled;
    }
}
