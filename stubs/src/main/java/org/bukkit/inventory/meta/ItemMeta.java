// Part of the stand-in for the Paper server (see README): an item's name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {
    private Component displayName;
    /**
     * Paper gives null here, not empty.
     */
    private List<Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lore) { this.lore = lore; }
    public void addItemFlags(ItemFlag... flags) { } // the stand-in's items have no attributes to hide
}
