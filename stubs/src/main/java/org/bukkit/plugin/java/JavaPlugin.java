// Stand-in for the Bukkit server API: a plugin with its plugin.yml, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Map<String, Object> pluginYml;
    private File configFile;
    private FileConfiguration config;
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            Bukkit.print("[" + record.getLevel() + "] [" + pluginYml.get("name") + "] " + record.getMessage());
        }
    };

    public void init(Map<String, Object> pluginYml, File dataFolder) {
        this.pluginYml = pluginYml;
        configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public Logger getLogger() { return logger; }

    public Bukkit getServer() { return Bukkit.getServer(); }

    /** Stands in for the plugin.yml description too. */
    public JavaPlugin getDescription() { return this; }

    public String getVersion() { return String.valueOf(pluginYml.get("version")); }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (!configFile.exists()) {
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(configFile.toPath())) {
            // Unlike Bukkit, which sets the jar's config.yml as defaults on reload, this stub
            // keeps no defaults, so a key missing from the file yields the caller's fallback.
            config = new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            config = new FileConfiguration(null);
        }
    }

    /** A YAML file's values, read by dotted paths such as messages.prefix. */
    public static class FileConfiguration {
        private final Object root;

        FileConfiguration(Object root) { this.root = root; }

        private Object get(String path) {
            Object value = root;
            for (String key : path.split("\\.")) {
                value = value instanceof Map<?, ?> map ? map.get(key) : null;
            }
            return value;
        }

        public String getString(String path, String def) { return Objects.toString(get(path), def); }

        public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    }
}
