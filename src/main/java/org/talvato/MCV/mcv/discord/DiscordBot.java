/*
 * Owns the Discord connection and the webhook used to post chat, both held in static fields that
 * start fills and shutdown clears. start validates the token and ids, connects through the
 * configured API and gateway addresses, and blocks until ready. It then checks that the channel
 * belongs to the guild and finds or creates a webhook, whose URL it saves back to the config. Chat
 * goes out through the webhook, while join, leave and system notices are posted as colored embeds
 * by the bot itself. Each send does nothing when the field it needs is null.
 */
package org.talvato.MCV.mcv.discord;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.talvato.MCV.mcv.Mcv;
import org.talvato.MCV.mcv.config.DiscordConfig;
import org.talvato.MCV.mcv.lang.Lang;

public class DiscordBot {

    /**
     * Assigned once build returns and reset to null by shutdown; sendEmbed treats null as the bot
     * not running.
     */
    private static JDA jda;
    /**
     * Set only at the end of a successful start; sendChat posts nothing while it is null.
     */
    private static DiscordWebhook webhook;

    /**
     * Join timestamps in milliseconds, keyed by player UUID; filled on join and removed on leave
     * to compute the stay.
     */
    private static final Map<UUID, Long> joinTime = new HashMap<>();

    public static void start(DiscordConfig config) {

        // Each missing setting aborts before any connection is attempted, leaving jda and webhook
        // as they were.
        if (config.token == null || config.token.isBlank()
                || config.token.equals("PUT_BOT_TOKEN_HERE")) {

            System.err.println("[MCV][ERROR] Discord token is not set.");
            System.err.println("[MCV] Please set 'token' in config/mcv-discord.json");
            return;
        }

        if (config.guildId == 0) {
            System.err.println("[MCV][WARNING] guildId is not configured!");
            System.err.println("[MCV][ERROR] Discord bot startup aborted.");
            System.err.println("[MCV] Please set 'guildId' in config/mcv-discord.json");
            return;
        }

        if (config.channelId == 0) {
            System.err.println("[MCV][ERROR] channelId is not set.");
            System.err.println("[MCV] Please set 'channelId' in config/mcv-discord.json");
            return;
        }

        try {

            // The guild-message and message-content intents let the listener receive channel
            // messages with their text.
            jda = JDABuilder.createDefault(
                            config.token,
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.MESSAGE_CONTENT
                    )
                    .setRestConfig(new RestConfig().setBaseUrl(config.apiUrl))
                    .setSessionController(new ConcurrentSessionController() {

                        @Override
                        public String getGateway() {
                            return config.gatewayUrl;
                        }
                    })
                    .addEventListeners(new DiscordListener())
                    .build();

            // Blocks the calling thread until the connection is ready, so the channel lookup below
            // can find the channel in the cache.
            jda.awaitReady();

            TextChannel channel = jda.getTextChannelById(config.channelId);

            // With no channel the client stays connected but no webhook is set, so chat is not
            // forwarded, and sendEmbed's own lookup drops notices.
            if (channel == null) {

                System.err.println("[MCV][ERROR] Discord channel not found: " + config.channelId);
                return;
            }

            // guild safety check
            if (channel.getGuild().getIdLong() != config.guildId) {

                System.err.println("[MCV][ERROR] channelId does not belong to guildId.");
                System.err.println(
                        "[MCV] guildId=" + config.guildId +
                                " / actual=" + channel.getGuild().getIdLong()
                );

                // On a mismatch the whole client is torn down, unlike the missing-channel case
                // above.
                shutdown();
                return;
            }

            // Only when no URL is configured: the channel's first existing webhook is reused or a
            // new one is created, and its URL is saved so later starts skip this lookup.
            if (config.webhookUrl == null || config.webhookUrl.isBlank()) {

                List<Webhook> hooks =
                        channel.retrieveWebhooks().complete();

                Webhook hook =
                        hooks.isEmpty()
                                ? channel.createWebhook("MCV-Chat").complete()
                                : hooks.get(0);

                config.webhookUrl = hook.getUrl();
                config.save();
            }

            webhook = new DiscordWebhook(config.webhookUrl);

            System.out.println("[MCV] Discord bot connected successfully.");

        } catch (Exception e) {

            // Any failure, including the blocking calls above, ends here and is not rethrown, so
            // callers cannot tell that start failed.
            System.err.println("[MCV][ERROR] Failed to start Discord bot: "
                    + e.getMessage());
        }
    }

    public static void shutdown() {

        if (jda != null) {

            // With the fields set to null, every send method posts nothing until the next start.
            jda.shutdown();
            jda = null;
        }

        webhook = null;
        // Clearing join times means that a player who was online across a reload reports a stay of
        // 0 seconds on leaving.
        joinTime.clear();
    }

    public static void sendChat(String player, String message) {

        if (webhook == null)
            return;

        // Passes the player name, the text and an image URL built from the name to the webhook.
        webhook.send(
                player,
                message,
                "https://minotar.net/helm/" + player + "/64.png"
        );
    }

    public static void sendJoin(String player, UUID uuid) {

        // A repeated join for the same UUID overwrites the earlier time.
        joinTime.put(uuid, System.currentTimeMillis());

        sendEmbed(
                Lang.joined(player),
                Color.GREEN,
                player
        );
    }

    public static void sendLeave(String player, UUID uuid) {

        long stay = 0;

        // remove both reads and deletes the entry; milliseconds become whole seconds, e.g. 125400
        // ms gives 125, and with no recorded join the stay stays 0.
        if (joinTime.containsKey(uuid)) {

            stay =
                    (System.currentTimeMillis() - joinTime.remove(uuid)) / 1000;
        }

        sendEmbed(
                Lang.left(player, stay),
                Color.RED,
                player
        );
    }

    public static void sendSystem(String text) {

        // A null player leaves system notices without a thumbnail.
        sendEmbed(text, Color.GRAY, null);
    }

    private static void sendEmbed(String text, Color color, String player) {

        if (jda == null)
            return;

        // The channel is looked up again on each send rather than stored at start.
        TextChannel channel =
                jda.getTextChannelById(Mcv.CONFIG.channelId);

        if (channel == null)
            return;

        EmbedBuilder embed = new EmbedBuilder()
                .setDescription(text)
                .setColor(color);

        if (player != null) {

            embed.setThumbnail(
                    "https://minotar.net/helm/" + player + "/64.png"
            );
        }

        // queue sends asynchronously, so a failed post is not reported to the caller.
        channel.sendMessageEmbeds(embed.build()).queue();
    }
}
