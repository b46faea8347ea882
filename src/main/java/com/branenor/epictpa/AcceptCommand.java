/*
 * Resolves the name given to /tpaccept to an online player's UUID and hands the answer to the
 * plugin through answer(). DenyCommand reuses all of this and overrides only answer() so that the
 * request is denied.
 */
package com.branenor.epictpa;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /tpaccept NAME: accepts that player's request. */
public class AcceptCommand implements CommandExecutor {
    /**
     * Package-private so that the DenyCommand subclass can reach it in its own answer().
     */
    final EpicTPAPlugin plugin;

    public AcceptCommand(EpicTPAPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.msg("players-only")); return true; }
        // With no name given, returning false makes the server print the command's usage.
        if (args.length == 0) return false;
        Player requester = Bukkit.getPlayerExact(args[0]);
        if (requester == null) { plugin.send(player, "player-not-found"); return true; }
        answer(player, requester.getUniqueId());
        return true;
    }

    void answer(Player target, UUID requesterId) {
        plugin.accept(target, requesterId);
    }
}
