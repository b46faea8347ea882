// Part of the stand-in for the Paper server (see README): what an item hides of itself.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ATTRIBUTES }
