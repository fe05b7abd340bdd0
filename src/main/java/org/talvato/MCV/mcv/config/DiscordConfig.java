/*
 * Reads the bot's settings from config/mcv-discord.json under the working directory, and writes a
 * pretty-printed file of defaults on first load.
 */
package org.talvato.MCV.mcv.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import net.dv8tion.jda.api.requests.RestConfig;

public class DiscordConfig {

    private static final Path PATH = Path.of("config", "mcv-discord.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keys absent from the file keep these values, as Gson builds the object with the no-argument
     * constructor and sets only the keys it reads.
     */
    public String token = "PUT_BOT_TOKEN_HERE";
    public long guildId = 0;
    public long channelId = 0;
    public String webhookUrl = "";
    public String language = "JP";
    public String apiUrl = RestConfig.DEFAULT_BASE_URL;
    public String gatewayUrl = "wss://gateway.discord.gg/";

    public static DiscordConfig load() {

        if (Files.notExists(PATH)) {

            DiscordConfig config = new DiscordConfig();
            config.save();
            return config;
        }

        try {

            DiscordConfig config = GSON.fromJson(Files.readString(PATH), DiscordConfig.class);
            // An empty file parses to null, which also yields the defaults.
            return config != null ? config : new DiscordConfig();

        } catch (IOException | JsonParseException e) {

            System.err.println("[MCV][ERROR] Failed to read " + PATH + ": " + e.getMessage());
            // The unreadable file is left as it is, so these defaults last only until the next
            // load.
            return new DiscordConfig();
        }
    }

    public void save() {

        try {

            // Makes config/ first, as writeString fails when the folder is absent.
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(this));

        } catch (IOException e) {

            System.err.println("[MCV][ERROR] Failed to save " + PATH + ": " + e.getMessage());
        }
    }
}
