/*
 * Tells operators about a newer version when they join. For each joining operator it starts an
 * asynchronous task that asks VersionChecker for the latest published version. When that string
 * differs from the running plugin's version, the task sends the player a coloured notice. Other
 * players cause no lookup, and any failure of the lookup is swallowed, so the player then sees
 * nothing.
 */
package com.quavofen.dailyautorestart;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/** Tells an operator who joins that a newer version is published. */
public class UpdateNotifyListener implements Listener {
    
    private final JavaPlugin plugin;
    private final int resourceId;
    
    public UpdateNotifyListener(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    String current = plugin.getDescription().getVersion();
                    try {
                        String latest = new VersionChecker(plugin, resourceId).getLatestVersion();
                        // This is plain string inequality, not an ordering, so a published version
                        // older than the running one (0.9 against 1.0.0) still produces the
                        // notice.
                        if (!latest.equals(current)) {
                            player.sendMessage(ChatColor.GOLD + "[DailyAutoRestart] " + ChatColor.YELLOW + "Version " + latest
                                + " is available, this server runs " + current);
                        }
                    } catch (Exception ignored) {}
                }
            }.runTaskAsynchronously(plugin);
        }
    }
}
