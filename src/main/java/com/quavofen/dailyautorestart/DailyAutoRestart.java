/*
 * Runs a daily server restart at a configured wall-clock time, read from the config as HH:mm. A
 * 30-second repeating check works out the seconds left until that time, wrapping past midnight. It
 * broadcasts warnings at 60, 30, 15, 5 and 1 minutes. Once less than a minute remains, it hands
 * off to a once-per-second checker, then to a ten-second countdown that kicks every player and
 * shuts the server down. The restartTime, restartTask and lastWarning fields are shared by these
 * stages and by the reload command, which rebuilds the chain from the start.
 */
package com.quavofen.dailyautorestart;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class DailyAutoRestart extends JavaPlugin {
    
    /**
     * Holds whichever repeating checker is currently active (the 30-second one or the per-second
     * one), so it can be cancelled on reload, disable or handoff.
     */
    private BukkitRunnable restartTask;
    private LocalTime restartTime;
    /**
     * Minute value of the last warning broadcast, or 0 when none has been sent; it stops a warning
     * from repeating within its minute window.
     */
    private int lastWarning;
    /**
     * The pattern HH needs a two-digit hour, so a config value like 4:00 fails to parse and falls
     * back to the default.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The restart time must be loaded before the checker starts and before the log line
        // formats it; otherwise restartTime would still be null.
        loadRestartTime();
        scheduleRestartChecker();
        getLogger().info("DailyAutoRestart has been enabled! Server will restart at " + restartTime.format(timeFormatter));
        
        // Check for updates
        if (getConfig().getBoolean("check-for-updates", true)) {
            // The checker and the listener are given the same numeric identifier.
            new VersionChecker(this, 130634).checkForUpdates();
            getServer().getPluginManager().registerEvents(new UpdateNotifyListener(this, 130634), this);
        }
    }
    
    @Override
    public void onDisable() {
        if (restartTask != null) {
            restartTask.cancel();
        }
        getLogger().info("DailyAutoRestart has been disabled!");
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("dailyautorestart")) {
            // This permission gates both the info display and the reload subcommand.
            if (!sender.hasPermission("dailyautorestart.reload")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // The config is reloaded before the time is re-read, so loadRestartTime sees the
                // new value. The old timer is cancelled before a new one starts, so two checkers
                // never run at once.
                reloadConfig();
                loadRestartTime();
                if (restartTask != null) {
                    restartTask.cancel();
                }
                scheduleRestartChecker();
                sender.sendMessage(ChatColor.GREEN + "DailyAutoRestart configuration reloaded! Next restart at " + restartTime.format(timeFormatter));
                return true;
            }
            
            sender.sendMessage(ChatColor.GOLD + "=== DailyAutoRestart ===");
            sender.sendMessage(ChatColor.YELLOW + "Scheduled restart time: " + ChatColor.WHITE + restartTime.format(timeFormatter));
            sender.sendMessage(ChatColor.YELLOW + "Use " + ChatColor.WHITE + "/dailyautorestart reload" + ChatColor.YELLOW + " to reload config");
            return true;
        }
        
        if (command.getName().equalsIgnoreCase("servertime")) {
            LocalTime now = LocalTime.now();
            DateTimeFormatter displayFormatter = DateTimeFormatter.ofPattern("h:mm:ss a");
            sender.sendMessage(ChatColor.GOLD + "Current Server Time: " + ChatColor.WHITE + now.format(displayFormatter));
            return true;
        }
        
        if (command.getName().equalsIgnoreCase("timeuntilrestart")) {
            LocalTime now = LocalTime.now();
            
            // until is negative when the restart time falls earlier in the day than now. Adding a
            // day of seconds points it at tomorrow: at 23:00 with a 04:00 restart, -68400 + 86400
            // gives 18000 seconds, or 5 hours.
            long secondsUntilRestart = now.until(restartTime, ChronoUnit.SECONDS);
            
            if (secondsUntilRestart < 0) {
                secondsUntilRestart += 24 * 60 * 60;
            }
            
            // Splits the total into clock parts: 5025 seconds gives 1 hour, (5025 % 3600) / 60 =
            // 23 minutes and 5025 % 60 = 45 seconds.
            long hours = secondsUntilRestart / 3600;
            long minutes = (secondsUntilRestart % 3600) / 60;
            long seconds = secondsUntilRestart % 60;
            
            sender.sendMessage(ChatColor.GOLD + "=== Server Restart Information ===");
            sender.sendMessage(ChatColor.YELLOW + "Scheduled restart: " + ChatColor.WHITE + restartTime.format(timeFormatter));
            
            // The largest non-zero unit picks the format. Under a minute, the line turns red.
            if (hours > 0) {
                sender.sendMessage(ChatColor.YELLOW + "Time until restart: " + ChatColor.WHITE + String.format("%d hour%s, %d minute%s, %d second%s", 
                    hours, hours != 1 ? "s" : "", minutes, minutes != 1 ? "s" : "", seconds, seconds != 1 ? "s" : ""));
            } else if (minutes > 0) {
                sender.sendMessage(ChatColor.YELLOW + "Time until restart: " + ChatColor.WHITE + String.format("%d minute%s, %d second%s", 
                    minutes, minutes != 1 ? "s" : "", seconds, seconds != 1 ? "s" : ""));
            } else {
                sender.sendMessage(ChatColor.RED + "Time until restart: " + ChatColor.WHITE + String.format("%d second%s", 
                    seconds, seconds != 1 ? "s" : ""));
            }
            
            return true;
        }
        
        // Returning false for any other command lets Bukkit show that command's usage message.
        return false;
    }
    
    private void loadRestartTime() {
        String timeString = getConfig().getString("restart-time", "04:00");
        
        try {
            restartTime = LocalTime.parse(timeString, timeFormatter);
        } catch (Exception e) {
            getLogger().warning("Invalid restart-time in config! Using default 04:00");
            // Any parse failure, including a value outside 00:00 to 23:59, lands here.
            restartTime = LocalTime.parse("04:00", timeFormatter);
        }
    }
    
    private void scheduleRestartChecker() {
        // Resetting lastWarning lets a reload or a fresh schedule send every warning again.
        lastWarning = 0;
        restartTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkAndScheduleRestart();
            }
        };

        // 600 ticks is 30 seconds at 20 ticks per second, so each one-minute window is usually
        // sampled twice. That is why broadcastWarning dedupes.
        restartTask.runTaskTimer(this, 0L, 600L); // every 30 seconds
    }
    
    private void checkAndScheduleRestart() {
        LocalTime now = LocalTime.now();
        
        long secondsUntilRestart = now.until(restartTime, ChronoUnit.SECONDS);
        
        if (secondsUntilRestart < 0) {
            secondsUntilRestart += 24 * 60 * 60;
        }
        
        // Integer division floors, so minute 60 covers 3600 to 3659 seconds. Minute 1 covers 60 to
        // 119 seconds, which means the 60-second case is taken by the 1-minute warning before the
        // range check below.
        long minutesUntilRestart = secondsUntilRestart / 60;
        
        if (minutesUntilRestart == 60) {
            broadcastWarning(60);
        } else if (minutesUntilRestart == 30) {
            broadcastWarning(30);
        } else if (minutesUntilRestart == 15) {
            broadcastWarning(15);
        } else if (minutesUntilRestart == 5) {
            broadcastWarning(5);
        } else if (minutesUntilRestart == 1) {
            broadcastWarning(1);
        } else if (secondsUntilRestart <= 60 && secondsUntilRestart > 10) {
            if (restartTask != null) {
                restartTask.cancel();
            }
            scheduleSecondChecker();
        } else if (secondsUntilRestart <= 10 && secondsUntilRestart > 0) {
            scheduleCountdown();
        } else if (secondsUntilRestart <= 0) {
            scheduleCountdown();
        }
    }

    private void scheduleSecondChecker() {
        // This overwrites restartTask, so a later reload or disable cancels this per-second timer
        // rather than the finished 30-second one.
        restartTask = new BukkitRunnable() {
            @Override
            public void run() {
                LocalTime now = LocalTime.now();
                long secondsUntilRestart = now.until(restartTime, ChronoUnit.SECONDS);
                
                if (secondsUntilRestart < 0) {
                    secondsUntilRestart += 24 * 60 * 60;
                }
                
                // Uses the same midnight wrap as the other checks. The first second at or below 10
                // stops this timer and starts the countdown.
                if (secondsUntilRestart <= 10) {
                    this.cancel();
                    scheduleCountdown();
                }
            }
        };
        restartTask.runTaskTimer(this, 0L, 20L);
    }
    
    private void broadcastWarning(int minutes) {
        // The warnings come in descending order with distinct values, so remembering only the last
        // one is enough to send each warning once.
        if (minutes == lastWarning) {
            return; // already warned in this window
        }
        lastWarning = minutes;
        // Ampersand color codes in the configured strings are turned into Minecraft color codes.
        String prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.prefix", "&c[DailyAutoRestart]"));
        String message = ChatColor.translateAlternateColorCodes('&', 
            getConfig().getString("messages.warning", "&e⚠ Server will restart in {time}!")
                .replace("{time}", minutes + " minute" + (minutes != 1 ? "s" : ""))
        );
        
        Bukkit.broadcastMessage(prefix + " " + message);
        
        if (getConfig().getBoolean("sound.enabled", true)) {
            String sound = getConfig().getString("sound.type", "BLOCK_NOTE_BLOCK_PLING");
            // Each player's sound is in its own try, so an invalid configured sound name or a
            // failure for one player does not stop the others.
            Bukkit.getOnlinePlayers().forEach(player -> {
                try {
                    player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
                } catch (Exception ignored) {}
            });
        }
    }
    
    private void scheduleCountdown() {
        // Stops whichever checker is active, so the 30-second path cannot start a second countdown
        // on a later tick.
        if (restartTask != null) {
            restartTask.cancel();
        }
        
        getLogger().info("Starting 10-second countdown to restart!");
        
        new BukkitRunnable() {
            // Counts down from 10 with one broadcast per second. The run after the one that shows
            // 1 takes the restart branch, about ten seconds after the start.
            int countdown = 10;
            
            @Override
            public void run() {
                if (countdown > 0) {
                    String prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.prefix", "&c[DailyAutoRestart]"));
                    String message = ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.countdown", "&c&lRestarting in {time} second{s}!")
                            .replace("{time}", String.valueOf(countdown))
                            .replace("{s}", (countdown != 1 ? "s" : ""))
                    );
                    
                    Bukkit.broadcastMessage(prefix + " " + message);
                    getLogger().info("Countdown: " + countdown + " second(s) until restart");
                    
                    if (getConfig().getBoolean("sound.enabled", true)) {
                        String sound = getConfig().getString("sound.countdown", "BLOCK_NOTE_BLOCK_HAT");
                        Bukkit.getOnlinePlayers().forEach(player -> {
                            try {
                                // The last three seconds play at double pitch.
                                player.playSound(player.getLocation(), sound, 1.0f, (countdown <= 3 ? 2.0f : 1.0f));
                            } catch (Exception ignored) {}
                        });
                    }
                    
                    countdown--;
                } else {
                    String prefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.prefix", "&c[DailyAutoRestart]"));
                    String finalMessage = ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.restarting", "&c&lThe server will now restart. We will be back shortly!")
                    );
                    
                    Bukkit.broadcastMessage(prefix + " " + finalMessage);
                    getLogger().info("Restarting server now!");
                    
                    String kickMessage = ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.kick", "&c&lServer Restarting\n\n&eWe will be back shortly!")
                    );
                    
                    // Players are kicked with their own message before shutdown, so they see it
                    // instead of a generic disconnect.
                    Bukkit.getOnlinePlayers().forEach(player -> {
                        player.kickPlayer(kickMessage);
                        getLogger().info("Kicked player: " + player.getName());
                    });
                    
                    // Shutdown is delayed by 40 ticks, about two seconds, after the kicks.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            getLogger().info("Executing server shutdown...");
                            Bukkit.getServer().shutdown();
                        }
                    }.runTaskLater(DailyAutoRestart.this, 40L);
                    
                    // Cancelling stops the timer from running this branch again and scheduling a
                    // second shutdown.
                    this.cancel();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }
}
