/*
 * Drives the plug-in end to end through a StandInServer. Each test types console lines such as
 * joins, player commands, panel clicks, moves, damage, quits and waits, then checks the captured
 * output and where players stand. Before each test, start builds a fresh server over a new
 * temporary data folder and joins three players at fixed spots. Each new server replaces the
 * static Bukkit server, so tests share no players. run resets the buffer first, so an assertion
 * sees only the output of the lines it ran. A wait is given in seconds and turned into 20
 * scheduler ticks a second.
 */
package com.branenor.epictpa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The plug-in as the stand-in server loads it, driven by console lines. */
class EpicTPAPluginTest {
    /**
     * JUnit gives each test its own empty folder; the plug-in's config.yml is written here on
     * enable, and requestRules edits it there.
     */
    @TempDir Path dataFolder;
    /**
     * Every line the server or a player prints lands here through the autoflushing UTF-8 stream
     * made in start.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dataFolder.toFile(), new PrintStream(output, true, UTF_8));
        // Alice is at 0 64 0, Bob at 100 70 -20 and Carl at 5 64 5, so Alice is about 7.07 blocks
        // from Carl (root of 25 + 0 + 25) and about 102.2 from Bob (root of 10000 + 36 + 400).
        run("join Alice world 0 64 0", "join Bob world 100 70 -20", "join Carl world 5 64 5");
    }

    /** Types the console lines and gives what they printed. */
    private String run(String... lines) {
        // Without the reset, text from earlier lines would still match and hide a missing message.
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(UTF_8);
    }

    private static void assertPrinted(String output, String... lines) {
        // Only containment is checked, so the order of lines and any extra output do not matter.
        for (String line : lines) assertTrue(output.contains(line), () -> "missing '" + line + "' in:\n" + output);
    }

    private static String id(String name) { return Bukkit.getPlayerExact(name).getUniqueId().toString(); }

    /**
     * Gives the Location text, "world x y z", so two players stand at the same spot exactly when
     * these strings are equal.
     */
    private static String at(String name) { return Bukkit.getPlayerExact(name).getLocation().toString(); }

    @Test
    void enablesWithDefaultConfigAndAllCommands() throws Exception {
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("request-timeout-seconds: 60"));
        // Eight commands come from plugin.yml, and every one must have an executor set by the
        // plug-in's onEnable.
        assertEquals(8, server.commands.size());
        server.commands.values().forEach(command -> assertNotNull(command.getExecutor()));
    }

    @Test
    void tpaThenAcceptCountsDownAndMovesTheRequester() {
        // /tpask answers as /tpa does, and it leaves Bob with requests from both Carl and Alice,
        // so the later /tpaccept must pick Alice by name.
        assertPrinted(run("Carl /tpask Bob"), "[Carl] GLITCH TPA » Request sent to Bob.");
        assertPrinted(run("Alice /tpa Bob"), "[Alice] GLITCH TPA » Request sent to Bob.", "[Bob] GLITCH TPA » Alice wants to teleport to you.", "[Bob]   Open the request panel: [ CLICK ]");
        // Six seconds are 120 ticks, enough for the count from 5 down to 1 and the teleport that
        // follows it. Alice then stands on Bob's spot, 100 70 -20.
        assertPrinted(run("Bob /tpaccept Alice", "wait 6"), "[Alice] GLITCH TPA » Request with Bob accepted.", "[Alice] GLITCH TPA » Teleporting in 5...", "[Alice] GLITCH TPA » Teleporting in 1...", "[Alice] teleported to world 100.0 70.0 -20.0");
        assertEquals(at("Bob"), at("Alice"));
    }

    @Test
    void tpahereMovesTheTarget() {
        assertPrinted(run("Alice /tpahere Bob"), "[Alice] GLITCH TPA » Asked Bob to teleport to you.", "[Bob] GLITCH TPA » Alice wants you to teleport to them.");
        run("Bob /tpaccept Alice", "wait 6");
        // With /tpahere the target moves instead: Bob ends on Alice's spot, 0 64 0.
        assertEquals("world 0.0 64.0 0.0", at("Bob"));
    }

    @Test
    void tpdenyTellsBothAndDropsTheRequest() {
        run("Alice /tpa Bob");
        assertPrinted(run("Bob /tpdeny Alice"), "[Alice] GLITCH TPA » Bob denied your request.", "[Bob] GLITCH TPA » Request denied.");
        // A denied request is gone, so a later accept of it finds nothing.
        assertPrinted(run("Bob /tpaccept Alice"), "[Bob] GLITCH TPA » You have no request from that player.");
    }

    @Test
    void tpacancelDropsTheRequest() {
        run("Alice /tpa Bob");
        assertPrinted(run("Alice /tpacancel"), "[Alice] GLITCH TPA » Your request was cancelled.");
        // After the cancel, Bob finds no request and a second cancel finds no outgoing one.
        assertPrinted(run("Bob /tpaccept Alice", "Alice /tpacancel"), "[Bob] GLITCH TPA » You have no request from that player.", "[Alice] GLITCH TPA » You have no outgoing request.");
    }

    @Test
    void tpaopenPanelAcceptsAndDenies() {
        run("Alice /tpa Bob", "Carl /tpa Bob");
        // /tpaopen takes the requester's UUID. The panel puts ACCEPT in slot 10, the requester in
        // slot 13 and DENY in slot 16.
        assertPrinted(run("Bob /tpaopen " + id("Alice")), "[Bob] panel: GLITCH TPA", "[Bob]   10: ACCEPT", "[Bob]   13: Alice | wants to teleport to you.", "[Bob]   16: DENY");
        assertPrinted(run("click Bob 10"), "[Alice] GLITCH TPA » Request with Bob accepted.", "[Bob] panel closed");
        // Carl's request to Bob is still there after Alice's was accepted, so accepting one
        // request keeps the target's others.
        assertPrinted(run("Bob /tpaopen " + id("Carl"), "click Bob 16"), "[Carl] GLITCH TPA » Bob denied your request.");
    }

    @Test
    void selectorPanelsSendATpaHere() {
        // /tpa with no name opens the player selector, and slots 10 and 11 hold the other two
        // players, Bob and Carl.
        assertPrinted(run("Alice /tpa"), "[Alice] panel: GLITCH TPA • Select Player", "[Alice]   10: Bob", "[Alice]   11: Carl", "[Alice]   49: Close");
        assertPrinted(run("click Alice 10"), "[Alice] panel: GLITCH TPA • Request Type", "[Alice]   16: TPA HERE");
        assertPrinted(run("click Alice 16"), "[Alice]   10: SEND TPA HERE");
        assertPrinted(run("click Alice 10"), "[Alice] GLITCH TPA » Asked Bob to teleport to you.", "[Bob] GLITCH TPA » Alice wants you to teleport to them.");
    }

    @Test
    void tpallNeedsPermissionAndSparesBypassHolders() {
        assertPrinted(run("Alice /tpall"), "[Alice] GLITCH TPA » You do not have permission to do that.");
        // The panel counts 2 others, Bob and Carl, even though Carl holds the bypass.
        assertPrinted(run("perm Alice glitchtpa.tpall", "perm Carl glitchtpa.bypass.tpall", "Alice /tpall"), "[Alice]   11: TELEPORT ALL HERE | Teleport 2 other online player(s)");
        // Only 1 player is moved, because Carl's bypass spares him; Bob gets the usual countdown.
        assertPrinted(run("click Alice 11", "wait 6"), "[Alice] GLITCH TPA » Teleporting 1 player(s) to you.", "[Bob] GLITCH TPA » Teleporting in 5...");
        assertEquals(at("Alice"), at("Bob"));
        assertEquals("world 5.0 64.0 5.0", at("Carl"));
    }

    @Test
    void requestExpiresAndClosesTheTargetsPanel() {
        run("Alice /tpa Bob", "Bob /tpaopen " + id("Alice"));
        // The default timeout is 60 seconds. After 59 seconds (1180 ticks) nothing has expired,
        // and one more second reaches the 1200th tick.
        assertFalse(run("wait 59").contains("expired"));
        assertPrinted(run("wait 1"), "[Alice] GLITCH TPA » Your request to Bob expired.", "[Bob] GLITCH TPA » The request from Alice expired.", "[Bob] panel closed");
        assertPrinted(run("Bob /tpaccept Alice"), "You have no request from that player.");
    }

    @Test
    void requestRules() throws Exception {
        assertPrinted(run("Alice /tpa Alice"), "[Alice] GLITCH TPA » You cannot send a request to yourself.");
        assertPrinted(run("Alice /tpa Bob", "Alice /tpa Bob"), "[Alice] GLITCH TPA » You already sent that player a request.");
        // The second target comes straight after a request, with no wait, so the 3 second cooldown
        // still holds.
        assertPrinted(run("Alice /tpa Carl"), "[Alice] GLITCH TPA » Wait 3s before sending another request.");
        assertPrinted(run("perm Alice glitchtpa.bypass.cooldown", "Alice /tpa Carl"), "[Alice] GLITCH TPA » Request sent to Carl.");

        Path config = dataFolder.resolve("config.yml");
        // With the default 0, Alice could still ask Bob about 102 blocks away, as the tests above
        // show.
        Files.writeString(config, Files.readString(config).replace("max-distance: 0", "max-distance: 10"));
        // A new server over the same folder reads the edited config, since an existing config.yml
        // is kept. The new plug-in also starts with no requests and no cooldowns.
        start();
        // With a limit of 10, Bob at about 102.2 blocks is refused and Carl at about 7.07 is
        // accepted.
        assertPrinted(run("Alice /tpa Bob", "Alice /tpa Carl"), "[Alice] GLITCH TPA » That player is too far away.", "[Alice] GLITCH TPA » Request sent to Carl.");
    }

    @Test
    void countdownRules() {
        // The cooldown bypass lets Alice send the later requests in this test at once. One second
        // into the 5 second countdown, it is still running.
        run("perm Alice glitchtpa.bypass.cooldown", "Alice /tpa Bob", "Bob /tpaccept Alice", "wait 1");
        // 0.9 64.5 0.9 floors to the same block, 0 64 0, so this move does not cancel.
        assertFalse(run("move Alice 0.9 64.5 0.9").contains("cancelled"));
        // x 1 is a new block, so the countdown stops and Alice stays where she walked.
        assertPrinted(run("move Alice 1 64 0", "wait 6"), "[Alice] GLITCH TPA » Teleport cancelled.");
        assertEquals("world 1.0 64.0 0.0", at("Alice"));

        assertPrinted(run("Alice /tpa Bob", "Bob /tpaccept Alice", "damage Alice"), "[Alice] GLITCH TPA » Teleport cancelled.");
        // With the delay bypass there is no countdown, and the teleport shows without any wait.
        assertPrinted(run("perm Alice glitchtpa.bypass.delay", "Alice /tpa Bob", "Bob /tpaccept Alice"), "[Alice] teleported to world 100.0 70.0 -20.0");
    }

    @Test
    void panelClicksAndDragsAreCancelled() {
        run("Alice /tpa");
        Inventory panel = Bukkit.getPlayerExact("Alice").getOpenInventory().getTopInventory();
        InventoryClickEvent click = new InventoryClickEvent(Bukkit.getPlayerExact("Alice"), panel, 0, panel.getItem(0));
        InventoryDragEvent drag = new InventoryDragEvent(panel);
        server.pluginManager.callEvent(click);
        server.pluginManager.callEvent(drag);
        assertTrue(click.isCancelled() && drag.isCancelled());
        // Bob has no panel open, so his top inventory is not one of the plug-in's and the click
        // must not be cancelled.
        InventoryClickEvent own = new InventoryClickEvent(Bukkit.getPlayerExact("Bob"), Bukkit.getPlayerExact("Bob").getOpenInventory().getTopInventory(), 0, null);
        server.pluginManager.callEvent(own);
        assertFalse(own.isCancelled());
    }

    @Test
    void quittingClearsRequestsAndCountdown() {
        // This makes a ring of requests, Alice to Bob, Bob to Carl and Carl to Alice. Alice
        // accepting Carl starts Carl's countdown.
        run("Alice /tpa Bob", "Bob /tpa Carl", "Carl /tpa Alice", "Alice /tpaccept Carl");
        // Carl's quit stops his countdown and drops Bob's request to him.
        assertPrinted(run("quit Carl", "Bob /tpacancel"), "[Carl] GLITCH TPA » Teleport cancelled.", "[Bob] GLITCH TPA » You have no outgoing request.");
        // A rejoined Alice is a new Player, and the request she sent before leaving is gone.
        assertPrinted(run("quit Alice", "join Alice", "Bob /tpaccept Alice"), "[Bob] GLITCH TPA » You have no request from that player.");
        assertNull(Bukkit.getPlayerExact("Carl"));
    }

    @Test
    void unknownNamesAndMalformedIds() {
        assertPrinted(run("Alice /tpa Nobody", "Alice /tpdeny Nobody"), "[Alice] GLITCH TPA » That player is not online.");
        // A malformed id gets the same answer as an unknown one. A missing argument prints the
        // command's usage with its label filled in.
        assertPrinted(run("Alice /tpaopen not-an-id", "Alice /tpaopen", "Alice /tpaccept"), "[Alice] GLITCH TPA » You have no request from that player.", "[Alice] /tpaopen <id>", "[Alice] /tpaccept <player>");
    }
}
