package org.talvato.MCV.mcv;

import static discord.DiscordServer.CHANNEL;
import static discord.DiscordServer.OTHER;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import discord.DiscordServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talvato.MCV.mcv.lang.Lang;

// The mod as the stand-in server loads it, bridged to the stand-in Discord.
class McvTest {

    static final Path CONFIG = Path.of("config", "mcv-discord.json");
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final MinecraftServer SERVER = new MinecraftServer();
    static DiscordServer discord;
    static String started;

    @BeforeAll
    static void startWithoutConfig() throws Exception {
        discord = new DiscordServer(0);
        Files.deleteIfExists(CONFIG);
        System.setOut(new PrintStream(OUT, true, UTF_8));
        System.setErr(System.out);
        SERVER.start();
        started = OUT + Files.readString(CONFIG);
    }

    static String console(String... lines) {
        OUT.reset();
        for (String line : lines)
            SERVER.console(line);
        return OUT.toString(UTF_8);
    }

    // Points the config at the stand-in Discord, with other fields or values added, and reloads it.
    static String reload(String fields) throws Exception {
        Files.writeString(CONFIG, discord.config().replace("}", fields + "}"));
        return console("discord reload");
    }

    static void await(Supplier<String> seen, String part) throws Exception {
        for (int tries = 0; !seen.get().contains(part); tries++) {
            assertTrue(tries < 200, "not seen: " + part);
            Thread.sleep(50);
        }
    }

    @Test
    void missingConfigIsWrittenAndTheBotStopsAtEachUnsetValue() throws Exception {
        assertTrue(started.contains("[MCV][ERROR] Discord token is not set.")
                && started.contains("\"token\": \"PUT_BOT_TOKEN_HERE\"") && started.contains("\"guildId\": 0"));
        Files.writeString(CONFIG, "{\"token\": \"abc\"}");
        assertTrue(console("discord reload").contains("[MCV][ERROR] Discord bot startup aborted."));
        Files.writeString(CONFIG, "{\"token\": \"abc\", \"guildId\": 1}");
        assertTrue(console("discord reload").contains("[MCV][ERROR] channelId is not set."));
    }

    @Test
    void mcvListFollowsJoinsAndLeaves() {
        assertTrue(console("mcv list").contains("§7[MCV] 現在オンラインのプレイヤーはいません"));
        assertTrue(console("join Steve", "join Alex", "/mcv list").contains("§b[MCV] オンライン (2人): §fSteve, Alex"));
        assertTrue(console("leave Steve", "chat Alex /mcv list", "leave Alex").contains("オンライン (1人): §fAlex"));
    }

    @Test
    void discordLangIsForOperatorsAndKnownLanguages() throws Exception {
        Lang.Language before = Lang.lang;
        assertTrue(console("chat Steve /discord lang CN").contains("Unknown command: discord lang CN"));
        assertTrue(console("discord lang XX").contains("§c[MCV] 言語指定が無効です: JP / EN / CN"));
        assertEquals(before, Lang.lang);
        console("discord lang CN");
        assertTrue(Lang.lang == Lang.Language.CN && Files.readString(CONFIG).contains("\"language\": \"CN\""));
    }

    @Test
    void startAndStopPostTheirEmbedsAndTheProcessEnds() throws Exception {
        reload("");
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                MinecraftServer.class.getName()).start();
        server.getOutputStream().write("stop\n".getBytes(UTF_8));
        server.getOutputStream().close();
        assertTrue(server.waitFor(60, TimeUnit.SECONDS) && server.exitValue() == 0);
        await(discord.posts::toString, "\"description\":\"✅ サーバーが起動しました\"");
        await(discord.posts::toString, "\"description\":\"🛑 サーバーが停止しました\"");
    }

    @Test
    void startRefusesAChannelOutsideTheGuildOrUnknown() throws Exception {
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
        reload(", \"channelId\": 30, \"webhookUrl\": \"\"");
        console("join Eve", "leave Eve");
        await(discord.posts::toString, "channels/30/messages");
        String hook = discord.webhooks.get("30").toString();
        String url = "https://discord.com/api/v10/webhooks/" + hook.replaceAll(".*\"id\": \"(\\d+)\".*", "$1/t$1");
        assertTrue(hook.contains("MCV-Chat") && Files.readString(CONFIG).contains(url));
        reload(", \"channelId\": 30, \"webhookUrl\": \"\"");
        assertTrue(hook.equals(discord.webhooks.get("30").toString()) && Files.readString(CONFIG).contains(url));
    }

    @Test
    void joinChatAndLeaveGoToDiscord() throws Exception {
        reload("");
        console("discord lang EN", "join Steve", "chat Steve hello");
        Thread.sleep(1000);
        console("leave Steve");
        await(discord.posts::toString, "webhooks/1/t1 {\"username\":\"Steve\",\"content\":\"hello\","
                + "\"avatar_url\":\"https://minotar.net/helm/Steve/64.png\"}");
        await(discord.posts::toString, "{\"thumbnail\":{\"url\":\"https://minotar.net/helm/Steve/64.png\"},\"color\":65280,"
                + "\"description\":\"🟩 Steve joined the server\"}");
        await(discord.posts::toString, "\"color\":16711680,\"description\":\"🟥 Steve left the server (Stay: 1s)\"}");
    }

    @Test
    void discordMessagesOfTheBridgedChannelComeIntoTheGameAndMcvListIsAnswered() throws Exception {
        reload("");
        discord.say(OTHER, "Bob", "elsewhere", false);
        discord.say(CHANNEL, "Robo", "beep", true);
        discord.say(CHANNEL, "Bob", "hi", false);
        await(() -> OUT.toString(UTF_8), "§9[Discord] §fBob: hi");
        assertFalse(OUT.toString(UTF_8).contains("elsewhere") || OUT.toString(UTF_8).contains("beep"));

        console("discord lang EN");
        discord.say(CHANNEL, "Bob", "/mcv list", false);
        await(discord.posts::toString, "\"content\":\"No players online\"");
        console("join Alex");
        discord.say(CHANNEL, "Bob", "/mcv list", false);
        await(discord.posts::toString, "\"content\":\"Online players (1):\\n• Alex\"");
        console("leave Alex");
    }
}
