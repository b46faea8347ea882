// Part of the stand-in for the Paper server (see README): a plug-in, with its data folder, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private FileConfiguration config;

    public abstract void onEnable();

    private Path configFile() { return Bukkit.server.dataFolder.toPath().resolve("config.yml"); }

    /** Copies the jar's config.yml into the data folder when it is absent there. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile())) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(configFile().getParent());
            Files.copy(in, configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config != null) return config;
        try (Reader in = Files.newBufferedReader(configFile())) {
            return config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PluginCommand getCommand(String name) { return Bukkit.server.commands.get(name); }

    public Logger getLogger() { return Logger.getLogger(Bukkit.server.pluginName); }
}
