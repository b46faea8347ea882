package com.branenor.epictpa;

import java.util.UUID;

import org.bukkit.entity.Player;

/** /tpdeny NAME: denies that player's request; the rest as /tpaccept. */
public final class DenyCommand extends AcceptCommand {
    public DenyCommand(EpicTPAPlugin plugin) {
        super(plugin);
    }

    @Override
    void answer(Player target, UUID requesterId) {
        plugin.deny(target, requesterId);
    }
}
