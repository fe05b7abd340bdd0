/*
 * Wires the mod into the server lifecycle. At initialization it loads the configuration and
 * registers the commands. On server start it stores the server, picks the language and starts the
 * bot, and on stopping it announces the stop before shutting the bot down. Chat, join and
 * disconnect events are forwarded to DiscordBot, which reads SERVER and CONFIG from here.
 */
package org.talvato.MCV.mcv;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.talvato.MCV.mcv.command.McvCommand;
import org.talvato.MCV.mcv.config.DiscordConfig;
import org.talvato.MCV.mcv.discord.DiscordBot;
import org.talvato.MCV.mcv.lang.Lang;

public class Mcv implements ModInitializer {

    /**
     * Null until the server has started; the Discord listener checks for null before using it.
     */
    public static MinecraftServer SERVER;
    /**
     * Shared configuration; the reload command replaces this reference, so code that reads it each
     * time sees the new values.
     */
    public static DiscordConfig CONFIG;

    @Override
    public void onInitialize() {

        CONFIG = DiscordConfig.load();

        McvCommand.register();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {

            SERVER = server;

            // Any value other than EN or CN, ignoring case, falls back to JP; e.g. "en" gives EN
            // and "fr" gives JP.
            switch (CONFIG.language.toUpperCase()) {
                case "EN" -> Lang.lang = Lang.Language.EN;
                case "CN" -> Lang.lang = Lang.Language.CN;
                default -> Lang.lang = Lang.Language.JP;
            }

            DiscordBot.start(CONFIG);
            // If start gave up before connecting, sendEmbed finds no client or channel and this
            // message is dropped.
            DiscordBot.sendSystem(Lang.serverStarted());
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {

            // Sent before shutdown, because afterwards the client is null and nothing can be
            // posted.
            DiscordBot.sendSystem(Lang.serverStopped());
            DiscordBot.shutdown();
        });

        ServerMessageEvents.CHAT_MESSAGE.register((message, player, params) -> {

            // Messages with no player are not forwarded.
            if (player == null)
                return;

            DiscordBot.sendChat(
                    player.method_5477().getString(),
                    message.method_46291().getString()
            );
        });

        // The join time recorded here is what the disconnect handler measures the stay from.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->

                DiscordBot.sendJoin(
                        handler.method_32311().method_5477().getString(),
                        handler.method_32311().method_5667()
                )
        );

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->

                DiscordBot.sendLeave(
                        handler.method_32311().method_5477().getString(),
                        handler.method_32311().method_5667()
                )
        );
    }
}
