// Part of the stand-in for the Paper server (see README): a player's id.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID id;

    public PlayerProfile(UUID id) { this.id = id; }

    public UUID getId() { return id; }
}
