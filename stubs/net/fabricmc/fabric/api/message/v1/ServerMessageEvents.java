// Stand-in for Fabric API's chat event.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

public class ServerMessageEvents {

    public static final Event<ChatMessage> CHAT_MESSAGE = new Event<>(ChatMessage.class);

    public interface ChatMessage {
        /**
         * Fabric types params as MessageType.Parameters.
         */
        void onChatMessage(class_7471 message, class_3222 sender, Object params);
    }
}
