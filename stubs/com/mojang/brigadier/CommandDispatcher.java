// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;

import java.util.HashMap;

public class CommandDispatcher<S> {

    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", true);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    // The command's result; -1 for an unknown command.
    public int execute(String input, S source) {
        // Brigadier would throw CommandSyntaxException here instead.
        return root.execute(input.trim().split(" +"), 0, source, new HashMap<>());
    }
}
