// Part of the stand-in for the Paper server (see README): a player; what they get is printed under their name.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements HumanEntity, CommandSender {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final String name;
    private final UUID id;
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private final InventoryView ownInventory = new InventoryView(new Inventory(null, 5, Component.text("Crafting")));
    private InventoryView openView = ownInventory;
    private Location location;

    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.out = out;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public PlayerProfile getPlayerProfile() { return new PlayerProfile(id); }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public int getPing() { return 0; } // a console player has no connection to measure
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }
    /**
     * Only names added through grant count here, whereas a Paper server also grants operators and
     * permissions whose declared default applies.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void grant(String permission) { permissions.add(permission); }
    public void playSound(Location at, Sound sound, float volume, float pitch) { } // the stand-in has no sound

    @Override
    public void sendMessage(Component message) { print(PLAIN.serialize(message)); }

    /** The player walks to a place: PlayerMoveEvent first. */
    public void walk(Location to) {
        // The move goes ahead even if a listener cancels the event, whereas on Paper a cancelled
        // PlayerMoveEvent keeps the player in place.
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this, location, to));
        location = to;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // The player moves at once and the future always completes with true, with no
        // PlayerTeleportEvent. Paper fires that event and can complete with false.
        location = to;
        print("teleported to " + to);
        return CompletableFuture.completedFuture(true);
    }

    public InventoryView getOpenInventory() { return openView; }

    public void openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        print("panel: " + PLAIN.serialize(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.GRAY_STAINED_GLASS_PANE) continue;
            ItemMeta meta = item.getItemMeta();
            print("  " + slot + ": " + Stream.concat(Stream.of(meta.displayName()), meta.lore().stream())
                    .map(PLAIN::serialize).filter(text -> !text.isBlank()).collect(Collectors.joining(" | ")));
        }
    }

    public void closeInventory() {
        if (openView == ownInventory) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent());
        openView = ownInventory;
        print("panel closed");
    }

    private void print(String text) {
        for (String line : text.split("\n")) if (!line.isBlank()) out.println("[" + name + "] " + line);
    }
}
