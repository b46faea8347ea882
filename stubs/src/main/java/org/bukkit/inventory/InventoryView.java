// Part of the stand-in for the Paper server (see README): what a player has open: a panel, or their own crafting slots.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) { this.top = top; }

    public Inventory getTopInventory() { return top; }
}
