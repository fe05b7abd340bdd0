// Stand-in for Minecraft's command source; feedback goes to the console.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public record class_2168(MinecraftServer method_9211, int level) {

    public boolean method_9259(int required) {
        return level >= required;
    }

    /**
     * broadcastToOps is ignored, and the feedback only goes to the console.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        System.out.println(feedback.get().getString());
    }
}
