/*
 * One executor class serves several commands, and each instance is fixed to a TpaMode when it is
 * built. With no argument it opens the selector panel; otherwise it resolves the named online
 * player and sends a request in that mode.
 */
package com.branenor.epictpa;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /tpa and /tpask (TO_TARGET), /tpahere (HERE): the selector panel, or a request to the named player. */
public final class TpaCommand implements CommandExecutor {
    private final EpicTPAPlugin plugin;
    private final EpicTPAPlugin.TpaMode mode;

    public TpaCommand(EpicTPAPlugin plugin, EpicTPAPlugin.TpaMode mode) {
        this.plugin = plugin;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.msg("players-only")); return true; }
        // The mode is not passed to openSelector, so the panel opened here is the same for every
        // mode.
        if (args.length == 0) { plugin.openSelector(player); return true; }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) { plugin.send(player, "player-not-found"); return true; }
        plugin.sendRequest(player, target, mode);
        return true;
    }
}
