// Stand-in for Brigadier's StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.builder.ArgumentBuilder;

public class StringArgumentType {

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(ArgumentBuilder.Context<?> context, String name) {
        // A name with no such argument gives null here, where Brigadier throws an
        // IllegalArgumentException.
        return (String) context.arguments().get(name);
    }
}
