/*
 * Adds two command trees to the server's command dispatcher. The discord tree sits behind a
 * source.method_9259(4) check and reloads the bot or switches the message language. The mcv tree
 * lists online players to the sender. Reload and language changes act on the shared Mcv.CONFIG and
 * Lang.lang, so the event handlers and the bot pick them up at once. Replies go back to the
 * command source as feedback text.
 */
package org.talvato.MCV.mcv.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.talvato.MCV.mcv.Mcv;
import org.talvato.MCV.mcv.config.DiscordConfig;
import org.talvato.MCV.mcv.discord.DiscordBot;
import org.talvato.MCV.mcv.lang.Lang;

public class McvCommand {

    public static void register() {
        // The trees are added when the callback fires with a dispatcher, not at the moment
        // register() runs.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));
    }

    private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("discord")
                        .requires(source -> source.method_9259(4))
                        .then(class_2170.method_9247("reload")
                                .executes(ctx -> {
                                    reloadDiscord(ctx.getSource());
                                    // Returning 1 always reports success to the dispatcher;
                                    // failures are shown only as feedback text.
                                    return 1;
                                }))
                        .then(class_2170.method_9247("lang")
                                .then(class_2170.method_9244("lang", StringArgumentType.word()).executes(ctx -> {
                                    changeLanguage(ctx.getSource(), StringArgumentType.getString(ctx, "lang"));
                                    return 1;
                                })))
        );

        dispatcher.register(
                class_2170.method_9247("mcv")
                        .then(class_2170.method_9247("list")
                                .executes(ctx -> {
                                    listPlayers(ctx.getSource());
                                    return 1;
                                }))
        );
    }

    private static void reloadDiscord(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§e[MCV] Discordを再読み込み中…"), false);
        try {
            // The old client is shut down first so that only one connection exists after the
            // restart.
            DiscordBot.shutdown();
            Mcv.CONFIG = DiscordConfig.load(); // 最新configを反映
            // start reports missing settings and connection errors itself and returns without
            // throwing, so the success message can appear even when no connection was made.
            DiscordBot.start(Mcv.CONFIG);
            source.method_9226(() -> class_2561.method_43470("§a[MCV] Discord再読み込み完了"), false);
        } catch (Exception e) {
            source.method_9226(() -> class_2561.method_43470("§c[MCV] 再読み込みに失敗しました"), false);
            e.printStackTrace();
        }
    }

    private static void changeLanguage(class_2168 source, String langArg) {
        // Upper-cased first, so "en" and "En" both select EN, and the value stored in the config
        // is always upper case.
        String langUpper = langArg.toUpperCase();
        switch (langUpper) {
            case "JP" -> Lang.lang = Lang.Language.JP;
            case "EN" -> Lang.lang = Lang.Language.EN;
            case "CN" -> Lang.lang = Lang.Language.CN;
            // An unknown code leaves both the language and the saved config unchanged.
            default -> {
                source.method_9226(() -> class_2561.method_43470("§c[MCV] 言語指定が無効です: JP / EN / CN"), false);
                return;
            }
        }
        // Saving keeps the choice across restarts, because Mcv reads the language from the config
        // on each server start.
        Mcv.CONFIG.language = langUpper;
        Mcv.CONFIG.save();
        source.method_9226(() -> class_2561.method_43470("§a[MCV] 言語を " + langUpper + " に変更しました"), false);
    }

    private static void listPlayers(class_2168 source) {
        MinecraftServer server = source.method_9211();
        List<class_3222> players = server.method_3760().method_14571();
        // An empty list gets its own message instead of an empty joined string.
        if (players.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7[MCV] 現在オンラインのプレイヤーはいません"), false);
            return;
        }
        // Names are joined with a comma and a space; e.g. players P1 and P2 yield "P1, P2" with a
        // count of 2.
        String list = players.stream()
                .map(p -> p.method_5477().getString())
                .collect(Collectors.joining(", "));
        source.method_9226(() -> class_2561.method_43470("§b[MCV] オンライン (" + players.size() + "人): §f" + list), false);
    }
}
