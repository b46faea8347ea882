/*
 * A Bukkit plugin lets players send teleport requests through commands and inventory menus, then
 * moves one player to the other, optionally after a countdown. Each request is stored twice:
 * outgoing maps a requester to its single pending request, and incoming maps a target to its
 * requests keyed by requester. removeRequest keeps both maps in step and cancels the request's
 * expiry task. sendRequest registers a request and schedules expireRequest, while accept, deny,
 * cancelOutgoing and onQuit take requests out again. Accepting calls startTeleport, which either
 * teleports at once or runs a per-second TeleportTask held in activeTeleports that the move,
 * damage and quit handlers can cancel.
 */
package com.branenor.epictpa;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin is also its own event listener, and every command executor receives this instance, so
 * all request and teleport state lives in one object.
 */
public final class EpicTPAPlugin extends JavaPlugin implements Listener {
    /**
     * Stored in each GuiHolder; onClick chooses how to read slot numbers from this value.
     */
    private enum GuiType { SELECTOR, MODE_SELECT, CONFIRM, RECEIVE, TPALL_CONFIRM }
    /**
     * TO_TARGET moves the requester to the target; HERE moves the target to the requester, as
     * resolved in startTeleport.
     */
    enum TpaMode { TO_TARGET, HERE }

    private final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Keyed first by target and then by requester, so a target can hold several pending requests
     * but at most one from each requester.
     */
    private final Map<UUID, Map<UUID, TpaRequest>> incoming = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending request per requester; sendRequest cancels the previous one before
     * storing a new one, so a request to a second player replaces the first.
     */
    private final Map<UUID, TpaRequest> outgoing = new ConcurrentHashMap<>();
    /**
     * Values are absolute epoch-millisecond times at which the requester may send again, not
     * durations.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Keyed by the player who will be moved; onMove and onDamage only act when an entry exists.
     */
    private final Map<UUID, TeleportTask> activeTeleports = new ConcurrentHashMap<>();

    /**
     * Measured in server ticks (20 per second) because it is passed straight to runTaskLater.
     */
    private long timeoutTicks;
    private long cooldownMillis;
    private int teleportDelay;
    private boolean cancelOnMovement;
    private boolean cancelOnDamage;
    /**
     * A value of 0 turns the distance check in sendRequest off.
     */
    private double maxDistance;

    @Override
    public void onEnable() {
        // Runs before loadSettings so the config file exists with defaults on first start.
        saveDefaultConfig();
        loadSettings();
        // requireNonNull aborts enabling with an exception if a command is missing from the plugin
        // descriptor; tpa and tpask share the same mode.
        Objects.requireNonNull(getCommand("tpa")).setExecutor(new TpaCommand(this, TpaMode.TO_TARGET));
        Objects.requireNonNull(getCommand("tpahere")).setExecutor(new TpaCommand(this, TpaMode.HERE));
        Objects.requireNonNull(getCommand("tpask")).setExecutor(new TpaCommand(this, TpaMode.TO_TARGET));
        Objects.requireNonNull(getCommand("tpall")).setExecutor(new TpAllCommand(this));
        Objects.requireNonNull(getCommand("tpaccept")).setExecutor(new AcceptCommand(this));
        Objects.requireNonNull(getCommand("tpdeny")).setExecutor(new DenyCommand(this));
        Objects.requireNonNull(getCommand("tpacancel")).setExecutor(new CancelCommand(this));
        Objects.requireNonNull(getCommand("tpaopen")).setExecutor(new OpenRequestCommand(this));
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("Glitch TPA enabled.");
    }

    private void loadSettings() {
        // Seconds are converted to ticks, e.g. 60 becomes 1200; the floor of 1 means a zero or
        // negative setting still expires the request on the next tick.
        timeoutTicks = Math.max(1L, getConfig().getLong("request-timeout-seconds", 60L) * 20L);
        // Seconds become milliseconds, e.g. 3 becomes 3000; a negative value clamps to 0, which
        // means no cooldown.
        cooldownMillis = Math.max(0L, getConfig().getLong("request-cooldown-seconds", 3L) * 1000L);
        // Counted down once per second by TeleportTask; 0 makes startTeleport teleport
        // immediately.
        teleportDelay = Math.max(0, getConfig().getInt("teleport-delay-seconds", 5));
        cancelOnMovement = getConfig().getBoolean("cancel-on-movement", true);
        cancelOnDamage = getConfig().getBoolean("cancel-on-damage", true);
        // Negative settings clamp to 0, which disables the limit.
        maxDistance = Math.max(0.0D, getConfig().getDouble("max-distance", 0.0D));
    }

    /**
     * The prefix is joined before substitution, so %name% placeholders inside the prefix are
     * replaced too. Values are inserted as plain text before MiniMessage parses the whole string,
     * so any tags inside a value are read as markup. An unknown key yields a red fallback line
     * naming the key.
     */
    public Component msg(String key, Map<String, String> replacements) {
        String raw = getConfig().getString("messages." + key, "<red>Missing message: " + key + "</red>");
        String prefix = getConfig().getString("messages.prefix", "");
        String text = prefix + raw;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return mm.deserialize(text);
    }

    public Component msg(String key) {
        return msg(key, Map.of());
    }

    public void send(Player player, String key, Map<String, String> replacements) {
        player.sendMessage(msg(key, replacements));
    }

    public void send(Player player, String key) {
        player.sendMessage(msg(key));
    }

    /**
     * Plays at the player's own location with fixed volume 1.0 and pitch 1.15.
     */
    public void play(Player player, Sound sound) {
        player.playSound(player.getLocation(), sound, 1.0F, 1.15F);
    }

    /**
     * The holder is created before the inventory because createInventory needs it, then receives
     * the inventory so getInventory works.
     */
    public void openSelector(Player player) {
        GuiHolder holder = new GuiHolder(GuiType.SELECTOR, null);
        Inventory inv = Bukkit.createInventory(holder, 54, mm.deserialize("<gradient:#B76BFF:#FF35D6><bold>GLITCH TPA</bold></gradient> <dark_gray>•</dark_gray> <white>Select Player</white>"));
        holder.inventory = inv;
        fillGlass(inv);

        // These 28 slots are rows 2 to 5, columns 2 to 8 of the 54-slot grid, leaving a glass
        // border; once all 28 are used, further players are not shown.
        int[] playerSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int index = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            // The viewer is skipped before the index advances, so the slots hold only other
            // players.
            if (target.equals(player)) continue;
            if (index >= playerSlots.length) break;
            // The head carries the player's profile, and onClick reads the profile id back off the
            // clicked head; that id is the only link from a slot to a player.
            inv.setItem(playerSlots[index++], playerHead(target, "<#E9C7FF><bold>" + target.getName() + "</bold>", List.of(
                    "<gray>Click to open the TPA panel.",
                    "",
                    "<white>World:</white> <yellow>" + target.getWorld().getName() + "</yellow>",
                    "<white>Ping:</white> <yellow>" + target.getPing() + "ms</yellow>",
                    "",
                    "<green>▸ Click to continue</green>"
            )));
        }
        // Without the permission slot 4 stays glass; onClick checks the permission again before
        // acting on slot 4.
        if (player.hasPermission("glitchtpa.tpall")) inv.setItem(4, item(Material.ENDER_EYE, "<light_purple><bold>TP ALL</bold>", List.of("<gray>Open the teleport-all panel.", "", "<green>▸ Click to continue</green>")));
        inv.setItem(49, item(Material.BARRIER, "<red><bold>Close</bold>", List.of("<gray>Close this menu.")));
        player.openInventory(inv);
    }

    public void openTpAllConfirm(Player player) {
        GuiHolder holder = new GuiHolder(GuiType.TPALL_CONFIRM, player.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, mm.deserialize("<gradient:#B76BFF:#FF35D6><bold>GLITCH TPA</bold></gradient> <dark_gray>•</dark_gray> <white>Teleport All</white>"));
        holder.inventory = inv;
        fillGlass(inv);
        // Every other online player is counted here, while teleportAllTo later skips those with
        // the bypass permission and reports its own count.
        long count = Bukkit.getOnlinePlayers().stream().filter(p -> !p.equals(player)).count();
        inv.setItem(11, item(Material.ENDER_PEARL, "<green><bold>TELEPORT ALL HERE</bold>", List.of(
                "<gray>Teleport <yellow>" + count + "</yellow> other online player(s)",
                "<gray>to your current location.",
                "",
                "<red>This is immediate after the countdown.</red>"
        )));
        inv.setItem(13, playerHead(player, "<#E9C7FF><bold>" + player.getName() + "</bold>", List.of(
                "<gray>Destination player.",
                "<white>World:</white> <yellow>" + worldName(player) + "</yellow>"
        )));
        inv.setItem(15, item(Material.BARRIER, "<red><bold>CANCEL</bold>", List.of("<gray>Close this menu.")));
        player.openInventory(inv);
    }

    /**
     * Starts a teleport for every online player except the destination and those with the bypass
     * permission, with no request involved. TO_TARGET with each player as requester means each of
     * them is the one moved, and each player's own delay permission applies.
     */
    private void teleportAllTo(Player destination) {
        int teleported = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(destination) || target.hasPermission("glitchtpa.bypass.tpall")) continue;
            startTeleport(target, destination, TpaMode.TO_TARGET);
            teleported++;
        }
        send(destination, "tpall-started", Map.of("count", Integer.toString(teleported)));
    }

    /**
     * The holder's primary id is the chosen target; onClick looks the player up again because they
     * may have left while the menu was open.
     */
    public void openModeSelector(Player requester, Player target) {
        GuiHolder holder = new GuiHolder(GuiType.MODE_SELECT, target.getUniqueId());
        Inventory inv = Bukkit.createInventory(holder, 27, mm.deserialize("<gradient:#B76BFF:#FF35D6><bold>GLITCH TPA</bold></gradient> <dark_gray>•</dark_gray> <white>Request Type</white>"));
        holder.inventory = inv;
        fillGlass(inv);
        inv.setItem(10, item(Material.ENDER_PEARL, "<#9FE8FF><bold>TPA</bold>", List.of("<gray>Ask to teleport <white>to " + target.getName() + "</white>.", "", "<green>▸ Click to continue</green>")));
        inv.setItem(13, playerHead(target, "<#E9C7FF><bold>" + target.getName() + "</bold>", List.of("<gray>Selected player.", "<white>Ping:</white> <yellow>" + target.getPing() + "ms</yellow>")));
        inv.setItem(16, item(Material.COMPASS, "<aqua><bold>TPA HERE</bold>", List.of("<gray>Ask " + target.getName() + " to teleport", "<gray>to <white>you</white>.", "", "<green>▸ Click to continue</green>")));
        inv.setItem(22, item(Material.BARRIER, "<red><bold>BACK</bold>", List.of("<gray>Return to player list.")));
        requester.openInventory(inv);
    }

    public void openConfirm(Player requester, Player target) {
        openConfirm(requester, target, TpaMode.TO_TARGET);
    }

    /**
     * The mode is set on the holder before the inventory is built because createRequestInventory
     * reads holder.mode for its labels.
     */
    public void openConfirm(Player requester, Player target, TpaMode mode) {
        GuiHolder holder = new GuiHolder(GuiType.CONFIRM, target.getUniqueId());
        holder.mode = mode;
        Inventory inv = createRequestInventory(holder, requester, target, false);
        requester.openInventory(inv);
        play(requester, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    public void openReceiveGui(Player target, TpaRequest request) {
        // The holder's primary id is the requester; accept and deny use it to find the request in
        // incoming. If the requester is offline, the viewer gets the no-request message and no
        // menu opens.
        if (!target.isOnline()) return;
        Player sender = Bukkit.getPlayer(request.requester);
        if (sender == null) {
            send(target, "no-request");
            return;
        }
        GuiHolder holder = new GuiHolder(GuiType.RECEIVE, request.requester);
        holder.mode = request.mode;
        Inventory inv = createRequestInventory(holder, target, sender, true);
        target.openInventory(inv);
        play(target, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    /**
     * Both sides of a request share one 27-slot layout: slot 10 confirms, slot 16 cancels or
     * denies, and slots 12 to 14 describe the other player. onClick depends on slots 10 and 16.
     */
    private Inventory createRequestInventory(GuiHolder holder, Player viewer, Player other, boolean incomingRequest) {
        Inventory inv = Bukkit.createInventory(holder, 27, mm.deserialize("<gradient:#B76BFF:#FF35D6><bold>GLITCH TPA</bold></gradient>"));
        holder.inventory = inv;
        fillGlass(inv);

        if (incomingRequest) {
            inv.setItem(10, item(Material.EMERALD, "<green><bold>ACCEPT</bold>", List.of("<gray>Accept the TPA request.")));
            inv.setItem(16, item(Material.BARRIER, "<red><bold>DENY</bold>", List.of("<gray>Deny the TPA request.")));
        } else {
            String modeName = holder.mode == TpaMode.HERE ? "TPA HERE" : "TPA";
            String modeDescription = holder.mode == TpaMode.HERE ? "Ask the player to teleport to you." : "Ask to teleport to the player.";
            inv.setItem(10, item(Material.EMERALD, "<green><bold>SEND " + modeName + "</bold>", List.of(
                    "<gray>" + modeDescription
            )));
            inv.setItem(16, item(Material.BARRIER, "<red><bold>CANCEL</bold>", List.of(
                    "<gray>Cancel and go back."
            )));
        }

        inv.setItem(12, item(Material.RECOVERY_COMPASS, "<aqua><bold>PING</bold>", List.of(
                "<gray>" + other.getName() + "'s ping:",
                "<aqua>" + other.getPing() + "ms</aqua>"
        )));
        // The line depends on both direction and mode; for example, an incoming HERE request reads
        // that the other player wants the viewer to come to them.
        inv.setItem(13, playerHead(other, "<#E9C7FF><bold>" + other.getName() + "</bold>", List.of(
                incomingRequest ? (holder.mode == TpaMode.HERE ? "<gray>wants you to teleport to them." : "<gray>wants to teleport to you.") : (holder.mode == TpaMode.HERE ? "<gray>you want this player to teleport to you." : "<gray>you want to teleport to this player."),
                "",
                "<white>Player:</white> <yellow>" + other.getName() + "</yellow>",
                "<white>Ping:</white> <yellow>" + other.getPing() + "ms</yellow>"
        )));

        Material worldMaterial = worldIcon(other);
        String worldName = worldName(other);
        inv.setItem(14, item(worldMaterial, "<green><bold>" + worldName + "</bold>", List.of(
                "<gray>Current world of " + other.getName() + "."
        )));
        return inv;
    }

    private Material worldIcon(Player player) {
        // Switches on the environment's enum name; any other environment, including custom ones,
        // falls through to the grass icon.
        return switch (player.getWorld().getEnvironment().name()) {
            case "NETHER" -> Material.NETHERRACK;
            case "THE_END" -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    private String worldName(Player player) {
        return switch (player.getWorld().getEnvironment().name()) {
            case "NETHER" -> "Nether";
            case "THE_END" -> "The End";
            default -> "Overworld";
        };
    }

    private String distanceText(Player a, Player b) {
        // Worlds are compared first because Location.distance throws across worlds. Locale.US
        // keeps the decimal point, so 12.345 becomes "12.3 blocks".
        if (!a.getWorld().equals(b.getWorld())) return "different world";
        return String.format(Locale.US, "%.1f blocks", a.getLocation().distance(b.getLocation()));
    }

    public void sendRequest(Player requester, Player target) {
        sendRequest(requester, target, TpaMode.TO_TARGET);
    }

    /**
     * Checks run in order (self, same target, cooldown, distance), and each failure only sends a
     * message and leaves all maps unchanged.
     */
    public void sendRequest(Player requester, Player target, TpaMode mode) {
        if (requester.equals(target)) { send(requester, "cannot-self"); return; }
        // Only the target is compared, so asking the same player again in the other mode is still
        // reported as already requested.
        if (outgoing.containsKey(requester.getUniqueId())) {
            TpaRequest old = outgoing.get(requester.getUniqueId());
            if (old != null && old.target.equals(target.getUniqueId())) { send(requester, "already-requested"); return; }
        }
        long now = System.currentTimeMillis();
        if (!requester.hasPermission("glitchtpa.bypass.cooldown")) {
            // A missing entry defaults to 0, which makes remaining negative. Example: stored time
            // now+3000 checked 1200 ms later gives 1800 ms, and ceil(1.8) reports 2 seconds.
            long remaining = cooldowns.getOrDefault(requester.getUniqueId(), 0L) - now;
            if (remaining > 0) {
                long sec = (long) Math.ceil(remaining / 1000.0D);
                send(requester, "cooldown", Map.of("seconds", Long.toString(sec)));
                return;
            }
        }
        // Distance is enforced only inside one world; requests across worlds pass whatever
        // maxDistance is.
        if (maxDistance > 0 && requester.getWorld().equals(target.getWorld()) && requester.getLocation().distance(target.getLocation()) > maxDistance) { send(requester, "distance-too-far"); return; }

        // Silently drops any earlier request to another player and cancels its expiry, keeping one
        // outgoing request per requester.
        cancelOutgoing(requester.getUniqueId(), false);
        TpaRequest request = new TpaRequest(requester.getUniqueId(), target.getUniqueId(), mode);
        outgoing.put(requester.getUniqueId(), request);
        incoming.computeIfAbsent(target.getUniqueId(), k -> new ConcurrentHashMap<>()).put(request.requester, request);
        // The cooldown is stamped only after every check has passed, so refused attempts do not
        // restart it.
        cooldowns.put(requester.getUniqueId(), now + cooldownMillis);

        if (mode == TpaMode.HERE) {
            send(requester, "request-sent-here", Map.of("target", target.getName()));
        } else {
            send(requester, "request-sent", Map.of("target", target.getName()));
        }
        sendClickableRequestMessage(target, requester, mode);
        play(requester, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);

        // Stored on the request so removeRequest can cancel it when the request ends early. The
        // task captures this exact object, so if it fires after a newer request has replaced it,
        // removeRequest finds nothing to remove.
        request.expiryTask = Bukkit.getScheduler().runTaskLater(this, () -> expireRequest(request), timeoutTicks);
    }

    /**
     * Clicking makes the client run /tpaopen with the sender's UUID, the command onEnable binds to
     * OpenRequestCommand, so the target can reopen the panel.
     */
    private void sendClickableRequestMessage(Player target, Player sender, TpaMode mode) {
        Component message = mm.deserialize(
                "<newline><gradient:#B76BFF:#FF35D6><bold>GLITCH TPA</bold></gradient> <gray>»</gray> "
                        + "<yellow><bold>" + sender.getName() + "</bold></yellow> <white>" + (mode == TpaMode.HERE ? "wants you to teleport to them." : "wants to teleport to you.") + "</white>"
                        + "<newline><dark_gray>  Open the request panel: </dark_gray>"
                        + "<click:run_command:'/tpaopen " + sender.getUniqueId() + "'>"
                        + "<hover:show_text:'<green>Click to open the TPA panel</green>'>"
                        + "<green><bold>[ CLICK ]</bold></green></hover></click>"
                        + "<newline>"
        );
        target.sendMessage(message);
        play(target, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    public boolean openPendingRequest(Player target, UUID requesterId) {
        // The empty-map default means the lookup never creates an entry for a target with no
        // requests.
        Map<UUID, TpaRequest> map = incoming.getOrDefault(target.getUniqueId(), Map.of());
        TpaRequest request = map.get(requesterId);
        if (request == null) { send(target, "no-request"); return false; }
        openReceiveGui(target, request);
        return true;
    }

    private void expireRequest(TpaRequest request) {
        // removeRequest returns false once the request has left outgoing through accept, deny,
        // cancel, replacement or a quit, so no expiry messages are sent for it.
        if (!removeRequest(request)) return;
        Player requester = Bukkit.getPlayer(request.requester);
        Player target = Bukkit.getPlayer(request.target);
        if (requester != null) send(requester, "request-expired", Map.of("target", target == null ? "player" : target.getName()));
        if (target != null) {
            send(target, "target-expired", Map.of("sender", requester == null ? "player" : requester.getName()));
            // Closes the receive menu only when it belongs to this exact requester, so an open
            // panel for another request stays open.
            if (target.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder h && h.type == GuiType.RECEIVE && request.requester.equals(h.primary)) {
                target.closeInventory();
            }
        }
    }

    public boolean accept(Player target, UUID requesterId) {
        Map<UUID, TpaRequest> map = incoming.getOrDefault(target.getUniqueId(), Map.of());
        TpaRequest request = map.get(requesterId);
        // getPlayer returns null for offline players, so a request from someone who has left is
        // reported as missing and is not removed here.
        if (request == null || Bukkit.getPlayer(requesterId) == null) { send(target, "no-request"); return false; }
        Player requester = Bukkit.getPlayer(requesterId);
        // The request is consumed before the online check, so it is gone even if a player drops
        // out at this moment; startTeleport then decides from the mode who moves.
        removeRequest(request);
        if (!target.isOnline() || !requester.isOnline()) return false;
        send(target, "request-accepted", Map.of("target", requester.getName()));
        send(requester, "request-accepted", Map.of("target", target.getName()));
        target.closeInventory();
        play(target, Sound.ENTITY_PLAYER_LEVELUP);
        startTeleport(requester, target, request.mode);
        return true;
    }

    /**
     * Unlike accept, an offline requester does not block the denial: the request is removed and
     * only the online players are told.
     */
    public boolean deny(Player target, UUID requesterId) {
        Map<UUID, TpaRequest> map = incoming.getOrDefault(target.getUniqueId(), Map.of());
        TpaRequest request = map.get(requesterId);
        if (request == null) { send(target, "no-request"); return false; }
        Player requester = Bukkit.getPlayer(requesterId);
        removeRequest(request);
        if (requester != null) send(requester, "request-denied", Map.of("target", target.getName()));
        send(target, "denied-local");
        play(target, Sound.ENTITY_ITEM_BREAK);
        target.closeInventory();
        return true;
    }

    /**
     * With notify false, as used by sendRequest, the replacement is silent; with true, the player
     * is told whether anything was cancelled.
     */
    public void cancelOutgoing(UUID requesterId, boolean notify) {
        TpaRequest request = outgoing.get(requesterId);
        if (request == null) {
            if (notify) { Player p = Bukkit.getPlayer(requesterId); if (p != null) send(p, "no-outgoing"); }
            return;
        }
        removeRequest(request);
        Player p = Bukkit.getPlayer(requesterId);
        if (p != null && notify) send(p, "cancelled");
    }

    /**
     * The two-argument removes only succeed when the stored value is this same object, so an old
     * request cannot delete a newer one under the same key. The result reflects only outgoing,
     * which expireRequest uses to mean still pending.
     */
    private boolean removeRequest(TpaRequest request) {
        boolean existed = outgoing.remove(request.requester, request);
        Map<UUID, TpaRequest> map = incoming.get(request.target);
        if (map != null) {
            map.remove(request.requester, request);
            // Drops the target's entry once it is empty, and only if the map stored there is still
            // this instance.
            if (map.isEmpty()) incoming.remove(request.target, map);
        }
        if (request.expiryTask != null) request.expiryTask.cancel();
        return existed;
    }

    public void startTeleport(Player requester, Player target) {
        startTeleport(requester, target, TpaMode.TO_TARGET);
    }

    public void startTeleport(Player requester, Player target, TpaMode mode) {
        // In HERE mode the target travels to the requester instead of the other way round.
        Player teleporter = mode == TpaMode.HERE ? target : requester;
        Player destination = mode == TpaMode.HERE ? requester : target;

        // Clearing any running countdown keeps one teleport per player; if one existed,
        // cancelTeleport still tells the player it was cancelled.
        cancelTeleport(teleporter.getUniqueId(), false);
        // The delay bypass is checked on the player who moves, not on whoever started the request.
        int delay = teleporter.hasPermission("glitchtpa.bypass.delay") ? 0 : teleportDelay;
        if (delay <= 0) {
            // The destination's location is read now; the success message arrives only when the
            // async teleport completes and reports success.
            teleporter.teleportAsync(destination.getLocation()).thenAccept(success -> {
                if (success) send(teleporter, "teleported");
            });
            return;
        }
        // The task goes into activeTeleports before it starts so its first tick and the move and
        // damage handlers can find it.
        TeleportTask task = new TeleportTask(teleporter, destination, teleporter.getLocation().clone(), delay);
        activeTeleports.put(teleporter.getUniqueId(), task);
        task.run();
    }

    private void cancelTeleport(UUID playerId, boolean movement) {
        // Removes before cancelling, so a second call finds nothing and sends no duplicate
        // message.
        TeleportTask task = activeTeleports.remove(playerId);
        if (task != null) {
            task.cancel();
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) send(player, "teleport-cancelled");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Only menus built here use GuiHolder; every click in them is cancelled, including clicks
        // in the player's own inventory below, so no item can be taken or placed.
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots number the lower inventory after the menu, e.g. from 54 upward in the
        // selector, so such clicks never match a menu slot.
        int slot = event.getRawSlot();
        if (holder.type == GuiType.SELECTOR) {
            if (slot == 4 && player.hasPermission("glitchtpa.tpall")) {
                openTpAllConfirm(player);
                return;
            }
            if (slot == 49) { player.closeInventory(); return; }
            ItemStack clicked = event.getCurrentItem();
            // Glass panes and other items are ignored; only player heads lead to a target.
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;
            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            if (meta == null || meta.getPlayerProfile() == null || meta.getPlayerProfile().getId() == null) return;
            // The profile id recovers the chosen player; a player who went offline gives null and
            // nothing happens.
            Player target = Bukkit.getPlayer(meta.getPlayerProfile().getId());
            if (target != null && target.isOnline()) openModeSelector(player, target);
        } else if (holder.type == GuiType.TPALL_CONFIRM) {
            if (slot == 11) {
                player.closeInventory();
                // The menu closes first, then a teleport starts for every eligible player.
                teleportAllTo(player);
            } else if (slot == 15) {
                player.closeInventory();
            }
        } else if (holder.type == GuiType.MODE_SELECT) {
            if (slot == 22) openSelector(player);
            else if (slot == 10) {
                Player target = Bukkit.getPlayer(holder.primary);
                if (target != null && target.isOnline()) openConfirm(player, target, TpaMode.TO_TARGET); else send(player, "player-not-found");
            } else if (slot == 16) {
                Player target = Bukkit.getPlayer(holder.primary);
                if (target != null && target.isOnline()) openConfirm(player, target, TpaMode.HERE); else send(player, "player-not-found");
            }
        } else if (holder.type == GuiType.CONFIRM) {
            if (slot == 10) {
                Player target = Bukkit.getPlayer(holder.primary);
                // The target is looked up again because they may have logged off while the menu
                // was open.
                player.closeInventory();
                if (target != null) sendRequest(player, target, holder.mode); else send(player, "player-not-found");
            } else if (slot == 16) {
                // Cancel returns to the full player list, not to the mode menu.
                openSelector(player);
            }
        } else if (holder.type == GuiType.RECEIVE) {
            // Here primary holds the requester id, which accept and deny use as the key in
            // incoming.
            if (slot == 10) accept(player, holder.primary);
            else if (slot == 16) deny(player, holder.primary);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags raise a separate event from clicks, so they need their own cancellation to protect
        // menu items.
        if (event.getInventory().getHolder() instanceof GuiHolder) event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!cancelOnMovement) return;
        TeleportTask task = activeTeleports.get(event.getPlayer().getUniqueId());
        if (task == null || event.getTo() == null) return;
        // Only block coordinates are compared, so turning the head or moving from x 10.2 to 10.9,
        // both in block 10, keeps the countdown running.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX() || event.getFrom().getBlockY() != event.getTo().getBlockY() || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            cancelTeleport(event.getPlayer().getUniqueId(), true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!cancelOnDamage) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // The handler does not set ignoreCancelled, so damage that an earlier handler cancelled
        // still ends the countdown.
        if (activeTeleports.containsKey(player.getUniqueId())) {
            cancelTeleport(player.getUniqueId(), false);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // The quitter's countdown stops first; countdowns that use the quitter as destination stop
        // on their next tick when TeleportTask sees them offline.
        cancelTeleport(id, false);
        TpaRequest outgoingRequest = outgoing.get(id);
        if (outgoingRequest != null) removeRequest(outgoingRequest);
        Map<UUID, TpaRequest> received = incoming.remove(id);
        // Requests others sent to the quitter leave outgoing here; their expiry tasks still fire
        // later, but removeRequest then returns false and expireRequest stops.
        if (received != null) received.values().forEach(r -> outgoing.remove(r.requester, r));
        // Also removes the quitter from every other target's map, covering requests that
        // removeRequest above did not reach.
        incoming.values().forEach(map -> map.remove(id));
    }

    /**
     * Names and lore are parsed with MiniMessage, and attribute lines are hidden so only the given
     * lore shows.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mm.deserialize(name));
        meta.lore(lore.stream().map(mm::deserialize).toList());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The head's profile is what onClick reads back to find the player, so the head must be built
     * from the live player.
     */
    private ItemStack playerHead(Player target, String name, List<String> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (target != null) meta.setPlayerProfile(target.getPlayerProfile());
        meta.displayName(mm.deserialize(name));
        meta.lore(lore.stream().map(mm::deserialize).toList());
        item.setItemMeta(meta);
        return item;
    }

    private void fillGlass(Inventory inv) {
        // Every slot gets glass first, and callers then overwrite the slots they use.
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "<dark_gray> ", List.of());
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);
    }

    /**
     * Marks an inventory as one of this plugin's menus; the inventory is assigned after creation
     * because the holder must exist first.
     */
    static final class GuiHolder implements InventoryHolder {
        private final GuiType type;
        /**
         * By menu type this holds the target (MODE_SELECT, CONFIRM), the requester (RECEIVE), the
         * viewer (TPALL_CONFIRM) or null (SELECTOR).
         */
        public final UUID primary;
        private TpaMode mode = TpaMode.TO_TARGET;
        private Inventory inventory;
        private GuiHolder(GuiType type, UUID primary) { this.type = type; this.primary = primary; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * equals is not overridden, so the two-argument map removes compare request objects by
     * identity.
     */
    static final class TpaRequest {
        private final UUID requester;
        private final UUID target;
        private final TpaMode mode;
        /**
         * Null until sendRequest schedules the expiry; removeRequest checks for null before
         * cancelling.
         */
        private BukkitTask expiryTask;
        private TpaRequest(UUID requester, UUID target, TpaMode mode) { this.requester = requester; this.target = target; this.mode = mode; }
    }

    /**
     * An inner class, so it can reach activeTeleports, send and play on the plugin.
     */
    private final class TeleportTask {
        private final Player teleporter;
        private final Player destination;
        private final Location start;
        private int remaining;
        private BukkitTask task;

        private TeleportTask(Player teleporter, Player destination, Location start, int remaining) {
            this.teleporter = teleporter;
            this.destination = destination;
            this.start = start;
            this.remaining = remaining;
        }

        private void run() {
            // The first run is immediate and then every 20 ticks. With remaining 5, the player
            // sees 5, 4, 3, 2 and 1 on ticks 0 to 80 and teleports on tick 100, about five seconds
            // later.
            task = Bukkit.getScheduler().runTaskTimer(EpicTPAPlugin.this, () -> {
                // If either player is offline, the countdown ends without a message and its entry
                // is dropped.
                if (!teleporter.isOnline() || !destination.isOnline()) { cancel(); activeTeleports.remove(teleporter.getUniqueId()); return; }
                if (remaining <= 0) {
                    cancel();
                    // The entry is removed before teleporting, so move or damage events during the
                    // async teleport find no task to cancel.
                    activeTeleports.remove(teleporter.getUniqueId());
                    teleporter.teleportAsync(destination.getLocation()).thenAccept(success -> {
                        if (success) {
                            send(teleporter, "teleported");
                            play(teleporter, Sound.ENTITY_ENDERMAN_TELEPORT);
                        }
                    });
                    return;
                }
                send(teleporter, "countdown", Map.of("seconds", Integer.toString(remaining)));
                play(teleporter, Sound.UI_BUTTON_CLICK);
                remaining--;
            }, 0L, 20L);
        }

        /**
         * Stops only the scheduler task; callers remove the activeTeleports entry themselves.
         */
        private void cancel() { if (task != null) task.cancel(); }
    }
}
