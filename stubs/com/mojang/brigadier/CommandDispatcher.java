// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;

import java.util.HashMap;

public class CommandDispatcher<S> {

    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", true);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) {
        int result = root.execute(input.trim().split(" +"), 0, source, new HashMap<>());
        if (result < 0)
            throw new IllegalArgumentException("Unknown command: " + input);
        return result;
    }
}
