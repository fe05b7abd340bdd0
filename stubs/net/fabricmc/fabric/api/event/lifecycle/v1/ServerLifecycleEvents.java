// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public class ServerLifecycleEvents {

    public static final Event<Listener> SERVER_STARTED = new Event<>(Listener.class);
    public static final Event<Listener> SERVER_STOPPING = new Event<>(Listener.class);

    /**
     * Fabric gives each event its own interface, ServerStarted and ServerStopping.
     */
    public interface Listener {
        void on(MinecraftServer server);
    }
}
