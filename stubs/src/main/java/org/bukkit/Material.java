// Part of the stand-in for the Paper server (see README): the item types the plug-in names.
package org.bukkit;

public enum Material {
    BARRIER, COMPASS, EMERALD, END_STONE, ENDER_EYE, ENDER_PEARL, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE, NETHERRACK, PLAYER_HEAD, RECOVERY_COMPASS
}
