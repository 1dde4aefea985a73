/*
 * Fetches the latest published version of one resource over HTTP and compares it with the version
 * the plugin reports. checkForUpdates starts an asynchronous task that writes the outcome to the
 * plugin log. getLatestVersion does the blocking request itself and is also called directly by
 * UpdateNotifyListener.
 */
package com.quavofen.dailyautorestart;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/** Looks up the latest version on SpigotMC; the property dailyautorestart.update-url replaces its address. */
public class VersionChecker {
    
    private final JavaPlugin plugin;
    private final int resourceId;
    
    public VersionChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }
    
    public void checkForUpdates() {
        new BukkitRunnable() {
            @Override
            public void run() {
                String current = plugin.getDescription().getVersion();
                try {
                    String latest = getLatestVersion();
                    // This is an exact string match, so any difference, an older published version
                    // included, is logged as a new version.
                    if (latest.equals(current)) {
                        plugin.getLogger().info("You are running the latest version (" + current + ").");
                    } else {
                        plugin.getLogger().info("New version available: " + latest + " (running " + current
                            + "). Download: https://www.spigotmc.org/resources/" + resourceId + "/");
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not check for updates: " + e);
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /** Blocks until the update API answers, so it runs off the main thread. */
    public String getLatestVersion() throws IOException {
        // The property is read on every call, and the resource id is appended with no separator,
        // so a replacement base must end in "resource=" just as the default does; with id 42 the
        // query becomes resource=42.
        URLConnection connection = new URL(System.getProperty("dailyautorestart.update-url",
            "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The answer is decoded with the platform default charset and trimmed, so a trailing
            // newline cannot break the equality checks of callers; a blank answer becomes an
            // IOException instead of a version.
            String version = new String(in.readAllBytes()).trim();
            if (version.isEmpty()) {
                throw new IOException("empty answer");
            }
            return version;
        }
    }
}
