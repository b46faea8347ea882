// Part of the stand-in for the Paper server (see README): the plug-in's way to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

public final class Bukkit {
    public static StandInServer server;

    private Bukkit() { }

    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase(Locale.ROOT)); }
    public static Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    /**
     * The size is not checked here, whereas Paper throws IllegalArgumentException unless it is a
     * multiple of 9, up to 54.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }
}
