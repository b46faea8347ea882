// Part of the stand-in for the Paper server (see README): the host. It loads the plug-in that plugin.yml names,
// enables it, and takes console lines, one action a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final File dataFolder;
    public final String pluginName;
    private final Map<String, World> worlds = new HashMap<>();
    private final PrintStream out;

    @SuppressWarnings("unchecked")
    public StandInServer(File dataFolder, PrintStream out) throws ReflectiveOperationException {
        this.dataFolder = dataFolder;
        this.out = out;
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        pluginName = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("commands"))
                .forEach((name, command) -> commands.put(name, new PluginCommand(String.valueOf(command.get("usage")))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "target/server"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) server.handle(line);
    }

    /** One console line: join, perm, NAME /COMMAND, click, move, damage, quit or wait. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                // Unlike Paper, which fires a PlayerJoinEvent when a player joins, this join calls
                // no listener.
                case "join" -> {
                    World world = worlds.computeIfAbsent(words.length > 2 ? words[2] : "world", World::new);
                    Player player = new Player(words[1], words.length > 5 ? location(world, words, 3) : new Location(world, 0, 64, 0), out);
                    players.put(words[1].toLowerCase(Locale.ROOT), player);
                    out.println(words[1] + " joined, id " + player.getUniqueId());
                }
                case "perm" -> player(words[1]).grant(words[2]);
                case "click" -> {
                    Player player = player(words[1]);
                    Inventory panel = player.getOpenInventory().getTopInventory();
                    int slot = Integer.parseInt(words[2]);
                    pluginManager.callEvent(new InventoryClickEvent(player, panel, slot, panel.getItem(slot)));
                }
                case "move" -> {
                    Player player = player(words[1]);
                    player.walk(location(player.getWorld(), words, 2));
                }
                case "damage" -> pluginManager.callEvent(new EntityDamageEvent(player(words[1])));
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1].toLowerCase(Locale.ROOT));
                }
                case "wait" -> {
                    for (long ticks = Math.round(Double.parseDouble(words[1]) * 20); ticks > 0; ticks--) scheduler.tick();
                }
                default -> command(player(words[0]), words);
            }
        } catch (RuntimeException e) {
            out.println("error: " + e + " in: " + line);
        }
    }

    private void command(Player player, String[] words) {
        if (!words[1].startsWith("/")) throw new IllegalArgumentException("unknown action");
        String label = words[1].substring(1);
        PluginCommand command = commands.get(label);
        if (command == null) {
            player.sendMessage(Component.text("Unknown command: /" + label));
        } else if (!command.getExecutor().onCommand(player, command, label, Arrays.copyOfRange(words, 2, words.length))) {
            player.sendMessage(Component.text(command.getUsage().replace("<command>", label)));
        }
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    private static Location location(World world, String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }
}
