// Part of the stand-in for the Paper server (see README): a player acts on an open panel; a cancelled act changes nothing in it.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public class InventoryInteractEvent {
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryInteractEvent(Inventory inventory) { this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
