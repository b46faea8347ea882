// Part of the stand-in for the Paper server (see README): what owns a panel.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
