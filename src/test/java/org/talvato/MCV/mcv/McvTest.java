/*
 * Drives the mod through MinecraftServer's console against a DiscordServer on a free port,
 * checking captured console text, the config file and DiscordServer's recorded posts. All tests
 * share one start without a config file, the player list, the language and the config, so tests
 * that need the bridge first call reload, which rewrites the config from DiscordServer's settings;
 * await polls for output that arrives asynchronously.
 */
package org.talvato.MCV.mcv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import discord.DiscordServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talvato.MCV.mcv.lang.Lang;

class McvTest {

    static final Path CONFIG = Path.of("config", "mcv-discord.json");
    /**
     * Collects System.out and System.err after startWithoutConfig, including the mod's logs,
     * command feedback and the lines DiscordServer prints for each post.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final MinecraftServer SERVER = new MinecraftServer();
    static DiscordServer discord;
    static String started;

    @BeforeAll
    static void startWithoutConfig() throws Exception {
        // Port 0 lets the OS choose a free port; the mod reaches it only through the URLs in
        // config().
        discord = new DiscordServer(0);
        Files.deleteIfExists(CONFIG);
        System.setOut(new PrintStream(OUT, true, UTF_8));
        System.setErr(System.out);
        SERVER.start();
        // Saves the startup log and the default file just written, since later tests reset OUT and
        // overwrite the config.
        started = OUT + Files.readString(CONFIG);
    }

    static String console(String... lines) {
        OUT.reset();
        for (String line : lines)
            SERVER.console(line);
        return OUT.toString(UTF_8);
    }

    // The stand-in Discord's config, with these fields on top, reloaded.
    static String reload(String fields) throws Exception {
        // config() has one closing brace, so fields are appended to its object, and a key repeated
        // there, such as guildId, overrides the earlier value.
        Files.writeString(CONFIG, discord.config().replace("}", fields + "}"));
        return console("discord reload");
    }

    // Waits until the game or the stand-in Discord shows this.
    static void await(String part) throws Exception {
        // Polls every 50 ms for up to 200 tries, about 10 seconds; await itself clears neither OUT
        // nor posts, so a match left by an earlier step or test also passes.
        for (int tries = 0; !(OUT.toString(UTF_8) + discord.posts).contains(part); tries++) {
            assertTrue(tries < 200, "not seen: " + part);
            Thread.sleep(50);
        }
    }

    @Test
    void missingConfigIsWrittenAndTheBotStopsAtEachUnsetValue() throws Exception {
        assertTrue(started.contains("[MCV][ERROR] Discord token is not set.")
                && started.contains("\"token\": \"PUT_BOT_TOKEN_HERE\""));
        assertTrue(reload(", \"guildId\": 0").contains("[MCV][ERROR] Discord bot startup aborted."));
        assertTrue(reload(", \"channelId\": 0").contains("[MCV][ERROR] channelId is not set."));
        // The trailing comma leaves unparsable JSON, so load falls back to defaults and the
        // placeholder token stops the bot again.
        assertTrue(reload(",").contains("token is not set"));
        Files.writeString(CONFIG, "");
        assertTrue(console("discord reload").contains("token is not set"));
    }

    @Test
    void mcvListFollowsJoinsAndLeaves() {
        assertTrue(console("mcv list").contains("§7[MCV] 現在オンラインのプレイヤーはいません"));
        assertTrue(console("join Steve", "join Alex", "/mcv list").contains("§b[MCV] オンライン (2人): §fSteve, Alex"));
        // The slash in chat sends the rest as a level-0 player command, so mcv list needs no
        // operator level.
        assertTrue(console("leave Steve", "chat Alex /mcv list", "leave Alex").contains("オンライン (1人): §fAlex"));
    }

    @Test
    void discordLangIsForOperatorsAndKnownLanguages() throws Exception {
        Lang.Language before = Lang.lang;
        // As a level-0 chat command, discord lang fails its requirement and the dispatcher reports
        // it as unknown, which shows it is for operators only.
        assertTrue(console("chat Steve /discord lang CN").contains("Unknown command: discord lang CN"));
        assertTrue(console("discord lang XX").contains("§c[MCV] 言語指定が無効です: JP / EN / CN"));
        assertEquals(before, Lang.lang);
        console("discord lang CN");
        assertTrue(Lang.lang == Lang.Language.CN && Files.readString(CONFIG).contains("\"language\": \"CN\""));
    }

    @Test
    void startAndStopPostTheirEmbedsAndTheProcessEnds() throws Exception {
        // The config written here has no language key, so the child process keeps DiscordConfig's
        // JP default and posts Japanese embeds.
        reload("");
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                MinecraftServer.class.getName()).start();
        server.getOutputStream().write("stop\n".getBytes(UTF_8));
        server.getOutputStream().close();
        assertTrue(server.waitFor(60, TimeUnit.SECONDS) && server.exitValue() == 0);
        await("\"description\":\"✅ サーバーが起動しました\"");
        await("\"description\":\"🛑 サーバーが停止しました\"");
    }

    @Test
    void startRefusesAChannelOutsideTheGuildOrUnknown() throws Exception {
        // Keeps only the ✅ characters of the posts so far, counting start embeds; the same count
        // at the end shows the refused starts posted none.
        String posts = discord.posts.toString().replaceAll("[^✅]", "");
        reload(", \"guildId\": 99");
        OUT.reset();
        ServerLifecycleEvents.SERVER_STARTED.invoker().on(SERVER);
        assertTrue(OUT.toString(UTF_8).contains("[MCV][ERROR] channelId does not belong to guildId."));
        assertTrue(reload(", \"channelId\": 99").contains("[MCV][ERROR] Discord channel not found: 99"));
        reload("");
        assertEquals(posts, discord.posts.toString().replaceAll("[^✅]", ""));
    }

    @Test
    void reloadConnectsWithTheNewConfigAndCreatesTheWebhookOrTakesTheOneThere() throws Exception {
        String other = ", \"channelId\": 30, \"webhookUrl\": \"\"";
        reload(other);
        console("join Eve", "leave Eve");
        await("channels/30/messages");
        String config = Files.readString(CONFIG);
        assertTrue(config.contains("\"webhookUrl\": \"https://discord.com/api/v10/webhooks/")
                && discord.webhooks.get("30").toString().contains("\"name\":\"MCV-Chat\""));
        reload(other);
        // An unchanged file shows the webhook already on channel 30 was reused, as DiscordServer
        // gives every created webhook a fresh id.
        assertEquals(config, Files.readString(CONFIG));
    }

    @Test
    void joinChatAndLeaveGoToDiscord() throws Exception {
        reload("");
        console("discord lang EN", "join Steve", "chat Steve hello");
        Thread.sleep(1000);
        console("leave Steve");
        await("{\"username\":\"Steve\",\"content\":\"hello\",\"avatar_url\":\"https://minotar.net/helm/Steve/64.png\"}");
        // 65280 is 0x00FF00, green for a join, and 16711680 is 0xFF0000, red for a leave.
        await("Steve/64.png\"},\"color\":65280,\"description\":\"🟩 Steve joined the server\"");
        await("Steve/64.png\"},\"color\":16711680,\"description\":\"🟥 Steve left the server (Stay: 1s)\"");
    }

    @Test
    void discordMessagesOfTheBridgedChannelComeIntoTheGameAndMcvListIsAnswered() throws Exception {
        reload("");
        discord.say(30, "Bob", "elsewhere", false);
        discord.say(20, "Robo", "beep", true);
        discord.say(20, "Bob", "hi", false);
        await("§9[Discord] §fBob: hi");
        assertFalse(OUT.toString(UTF_8).contains("elsewhere") || OUT.toString(UTF_8).contains("beep"));

        console("discord lang EN");
        discord.say(20, "Bob", "/mcv list", false);
        await("\"content\":\"No players online\"");
        console("join Alex");
        discord.say(20, "Bob", "/mcv list", false);
        await("\"content\":\"Online players (1):\\n• Alex\"");
        console("leave Alex");
    }
}
