// Part of the stand-in for the Paper server (see README): a player's panel closes.
package org.bukkit.event.inventory;

public class InventoryCloseEvent {
}
