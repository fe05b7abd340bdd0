package org.talvato.MCV.mcv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talvato.MCV.mcv.lang.Lang;

// The mod as the stand-in server loads it, with no Discord to reach.
class ServerTest {

    static final Path CONFIG = Path.of("config", "mcv-discord.json");
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final MinecraftServer SERVER = new MinecraftServer();
    static String started;

    @BeforeAll
    static void start() throws Exception {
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

    @Test
    void missingConfigIsWrittenAndTheBotStopsAtEachUnsetValue() throws Exception {
        assertTrue(started.contains("[MCV][ERROR] Discord token is not set.")
                && started.contains("\"token\": \"PUT_BOT_TOKEN_HERE\"") && started.contains("\"channelId\": 0")
                && started.contains("\"webhookUrl\": \"\"") && started.contains("\"language\": \"JP\""), started);

        Files.writeString(CONFIG, "{\"token\": \"abc\"}");
        String out = console("discord reload");
        assertTrue(out.contains("guildId is not configured") && out.contains("§a[MCV] Discord再読み込み完了"), out);

        Files.writeString(CONFIG, "{\"token\": \"abc\", \"guildId\": 1}");
        assertTrue(console("discord reload").contains("[MCV][ERROR] channelId is not set."));
    }

    @Test
    void mcvListFollowsJoinsAndLeaves() {
        assertEquals("§7[MCV] 現在オンラインのプレイヤーはいません\n", console("mcv list"));
        assertEquals("§b[MCV] オンライン (2人): §fSteve, Alex\n", console("join Steve", "join Alex", "/mcv list"));
        assertEquals("§b[MCV] オンライン (1人): §fAlex\n", console("leave Steve", "chat Alex /mcv list", "leave Alex"));
    }

    @Test
    void discordLangIsForOperatorsAndKnownLanguages() throws Exception {
        assertEquals("Unknown command: discord lang EN\n", console("join Steve", "chat Steve /discord lang EN"));
        assertEquals("§c[MCV] 言語指定が無効です: JP / EN / CN\n", console("discord lang XX", "leave Steve"));
        assertEquals(Lang.Language.JP, Lang.lang);

        console("discord lang EN");
        assertEquals(Lang.Language.EN, Lang.lang);
        assertTrue(Files.readString(CONFIG).contains("\"language\": \"EN\""));
    }

    @Test
    void stopEndsTheProcess() throws Exception {
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                MinecraftServer.class.getName()).start();
        try (var console = server.getOutputStream()) {
            console.write("stop\n".getBytes(UTF_8));
        }
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        assertTrue(new String(server.getInputStream().readAllBytes(), UTF_8).contains("Done"));
    }
}
