/*
 * Cancels the sending player's outgoing request through the plugin, keyed by their UUID, and sends
 * a console the players-only message instead.
 */
package com.branenor.epictpa;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /tpacancel: cancels the player's outgoing request. */
public final class CancelCommand implements CommandExecutor {
    private final EpicTPAPlugin plugin;

    public CancelCommand(EpicTPAPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.msg("players-only")); return true; }
        // Arguments are never read, so /tpacancel followed by extra words still cancels.
        plugin.cancelOutgoing(player.getUniqueId(), true);
        return true;
    }
}
