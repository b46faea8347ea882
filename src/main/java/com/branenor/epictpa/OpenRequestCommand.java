/*
 * Opens the panel of a pending request whose requester is given as a UUID string, the form the
 * chat button carries, so the request is found by id rather than by looking up a name.
 */
package com.branenor.epictpa;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /tpaopen ID, run by the [ CLICK ] button of a request's chat message: opens that request's panel. */
public final class OpenRequestCommand implements CommandExecutor {
    private final EpicTPAPlugin plugin;

    public OpenRequestCommand(EpicTPAPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.msg("players-only")); return true; }
        if (args.length == 0) return false;
        UUID requesterId;
        try {
            // A malformed id gives the no-request message rather than the usage text: for example,
            // /tpaopen abc fails here and reports no-request.
            requesterId = UUID.fromString(args[0]);
        } catch (IllegalArgumentException e) {
            plugin.send(player, "no-request");
            return true;
        }
        plugin.openPendingRequest(player, requesterId);
        return true;
    }
}
