// Stand-in for the Bukkit server API: an online player; what reaches the player prints with the
// player's name. An operator holds every permission, other players none.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final String name;
    private final boolean op;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { Bukkit.print("[" + name + "] " + message); }

    public Object getLocation() { return name; }

    public void playSound(Object location, String sound, float volume, float pitch) {
        Bukkit.print("[" + name + "] sound " + sound + " pitch " + pitch);
    }

    public void kickPlayer(String message) {
        Bukkit.getServer().players.remove(name);
        Bukkit.print(name + " was kicked: " + message);
    }
}
