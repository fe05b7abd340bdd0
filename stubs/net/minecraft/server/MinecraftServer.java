// Stand-in for Minecraft's dedicated server and Fabric Loader's start, with a console (README).
package net.minecraft.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.*;

public class MinecraftServer {

    private final class_3324 playerManager = new class_3324(new ArrayList<>());
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.start();
        Scanner console = new Scanner(System.in, UTF_8);
        while (server.console(console.hasNextLine() ? console.nextLine() : "stop"))
            ;
        Thread.sleep(1000); // lets what the mods sent on stopping go out
        System.exit(0);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void start() throws Exception {
        for (JsonElement main : JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream(
                "/fabric.mod.json"), UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main"))
            ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().on(this);
        System.out.println("Done");
    }

    // Runs a task between console lines, as the server thread would.
    public synchronized void execute(Runnable task) {
        // The task runs at once on the calling thread under this lock, where Minecraft queues a
        // task sent from another thread onto the server thread.
        task.run();
    }

    // Takes one console line; false once the server is stopping.
    public synchronized boolean console(String line) {
        String[] words = line.trim().split(" ", 3);
        String name = words[Math.min(1, words.length - 1)];
        class_3222 player = new class_3222(class_2561.method_43470(name), UUID.nameUUIDFromBytes(name.getBytes(UTF_8)));
        switch (words[0]) {
            case "stop" -> {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().on(this);
                return false;
            }
            case "join" -> {
                playerManager.method_14571().add(player);
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, this);
            }
            case "leave" -> {
                playerManager.method_14571().remove(player);
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), this);
            }
            case "chat" -> {
                if (words[2].startsWith("/"))
                    command(new class_2168(this, 0), words[2].substring(1));
                else
                    ServerMessageEvents.CHAT_MESSAGE.invoker()
                            .onChatMessage(new class_7471(class_2561.method_43470(words[2])), player, null);
            }
            default -> command(new class_2168(this, 4), line.trim().replaceFirst("^/", ""));
        }
        return true;
    }

    private void command(class_2168 source, String command) {
        // Minecraft reports this as an unknown or incomplete command.
        if (dispatcher.execute(command, source) < 0)
            System.out.println("Unknown command: " + command);
    }
}
