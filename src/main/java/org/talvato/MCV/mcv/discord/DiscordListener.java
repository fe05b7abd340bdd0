/*
 * Receives Discord messages on the bot's connection and relays them into the game. Messages whose
 * author is a bot are dropped, and that includes webhook posts, so relayed game chat does not echo
 * back. Plain messages in the configured channel are handed to the server with a "[Discord]"
 * prefix. The text "/mcv list", in any letter case, gets a reply listing the online players.
 */
package org.talvato.MCV.mcv.discord;

import java.util.List;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.talvato.MCV.mcv.Mcv;
import org.talvato.MCV.mcv.lang.Lang;

public class DiscordListener extends ListenerAdapter {

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {

        if (event.getAuthor().isBot())
            return;

        // Before the server has started there is nowhere to deliver messages.
        if (Mcv.SERVER == null)
            return;

        String content = event.getMessage().getContentRaw();

        // =========================
        // Discord → Minecraft
        // =========================

        if (!content.startsWith("/mcv")) {

            // Only plain chat is limited to the configured channel; the list command below is
            // answered in whichever channel it arrives.
            if (event.getChannel().getIdLong() != Mcv.CONFIG.channelId)
                return;

            String name = event.getAuthor().getName();

            // Handed to execute so the game is touched on the server thread, not on the Discord
            // event thread.
            Mcv.SERVER.execute(() -> Mcv.SERVER.method_3760().method_43514(
                    class_2561.method_43470("§9[Discord] §f" + name + ": " + content),
                    false
            ));

            return;
        }

        // =========================
        // Discord → /mcv list
        // =========================

        if (content.equalsIgnoreCase("/mcv list")) {

            MinecraftServer server = Mcv.SERVER;

            // The player list is read on the server thread, and the reply is queued from there.
            server.execute(() -> {

                List<class_3222> players =
                        server.method_3760().method_14571();

                event.getChannel()
                        .sendMessage(Lang.online(players))
                        .queue();
            });
        }
    }
}
