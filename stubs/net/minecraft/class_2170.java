// Stand-in for Minecraft's command helpers.
package net.minecraft;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public class class_2170 {

    public static ArgumentBuilder<class_2168> method_9247(String literal) {
        return new ArgumentBuilder<>(literal, true);
    }

    public static ArgumentBuilder<class_2168> method_9244(String name, StringArgumentType type) {
        // The type is ignored, so any word matches.
        return new ArgumentBuilder<>(name, false);
    }
}
