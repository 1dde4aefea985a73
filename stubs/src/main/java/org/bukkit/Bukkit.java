// Stand-in for the Bukkit server and its API: a console server that loads the plugin jars in
// ./plugins, runs their tasks at 20 ticks a second on its main thread and takes typed commands.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {
    private static Bukkit server;
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    public final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long tick;
    private boolean running = true;

    public Bukkit(File folder) {
        pluginsFolder = new File(folder, "plugins");
        server = this;
    }

    public static void main(String[] args) throws Exception {
        Bukkit server = new Bukkit(new File("."));
        for (File jar : server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Bukkit.class.getClassLoader()));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        while (server.running) {
            while (console.ready()) {
                try {
                    server.command(console.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(yml, new File(pluginsFolder, (String) yml.get("name")));
        ((Map<String, Map<String, String>>) yml.get("commands")).forEach((name, spec) ->
            commands.put(name.toLowerCase(), new Command(name, spec.get("usage"), plugin)));
        plugins.add(plugin);
        print("Enabling " + yml.get("name") + " v" + yml.get("version"));
        plugin.onEnable();
    }

    /** Runs a console line: a command, "join NAME [op]", "as NAME COMMAND" or "stop". */
    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("stop")) {
            shutdown();
        } else if (words[0].equals("join")) {
            Player player = new Player(words[1], words.length > 2 && words[2].equals("op"));
            players.put(player.getName(), player);
            print(player.getName() + " joined the game");
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Every @EventHandler method is invoked with a PlayerJoinEvent whatever its
                    // parameter type; Bukkit delivers an event only to handlers whose parameter
                    // accepts that event's type.
                    if (method.isAnnotationPresent(EventHandler.class)) {
                        method.invoke(listener, new PlayerJoinEvent(player));
                    }
                }
            }
        } else if (words[0].equals("as")) {
            dispatch(players.get(words[1]), words[2]);
        } else if (!words[0].isEmpty()) {
            dispatch(new CommandSender(), line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.usage.replace("<command>", words[0]));
        }
    }

    public void tick() {
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.runIfDue(tick)) {
                tasks.remove(task);
            }
        }
        tick++;
    }

    public long schedule(BukkitRunnable task, long delay) {
        tasks.add(task);
        return tick + delay;
    }

    public static void print(String line) { System.out.println(line.replaceAll("\u00A7.", "")); }

    public static Bukkit getServer() { return server; }

    public static Collection<Player> getOnlinePlayers() { return new ArrayList<>(server.players.values()); }

    public static void broadcastMessage(String message) {
        print(message);
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
    }

    public Bukkit getPluginManager() { return this; }

    /**
     * The plugin argument is ignored here; Bukkit ties the listener to the plugin, so its handlers
     * are unregistered when the plugin is disabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    public void shutdown() {
        print("Stopping the server");
        plugins.forEach(JavaPlugin::onDisable);
        running = false;
    }
}
