/*
 * Puts the teleport-all confirmation panel behind the glitchtpa.tpall permission. A console gets
 * players-only and a player without the permission gets no-permission before anything opens.
 */
package com.branenor.epictpa;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /tpall: the teleport-all panel, for players holding glitchtpa.tpall. */
public final class TpAllCommand implements CommandExecutor {
    private final EpicTPAPlugin plugin;

    public TpAllCommand(EpicTPAPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.msg("players-only")); return true; }
        // This check runs before the panel opens, so this command shows it only to holders of the
        // permission; arguments are ignored.
        if (!player.hasPermission("glitchtpa.tpall")) { plugin.send(player, "no-permission"); return true; }
        plugin.openTpAllConfirm(player);
        return true;
    }
}
