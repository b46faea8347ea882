// Part of the stand-in for the Paper server (see README): a player drags items across the panel they have open.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(Inventory inventory) { super(inventory); }
}
