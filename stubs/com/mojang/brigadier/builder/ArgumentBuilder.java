// Stand-in for Brigadier's builders; a builder is also its node of the command tree.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public class ArgumentBuilder<S> {

    private final String name;
    private final boolean literal;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private ToIntFunction<Context<S>> command;

    public ArgumentBuilder(String name, boolean literal) {
        this.name = name;
        this.literal = literal;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(ToIntFunction<Context<S>> command) {
        this.command = command;
        return this;
    }

    // Brigadier's CommandContext.
    public record Context<S>(S getSource, Map<String, Object> arguments) {
    }

    // Runs words[index..] below this node; -1 if they name no command that the source may use.
    public int execute(String[] words, int index, S source, Map<String, Object> arguments) {
        if (index == words.length)
            return command == null ? -1 : command.applyAsInt(new Context<>(source, arguments));
        for (ArgumentBuilder<S> child : children) {
            // The first child that fits wins, in registration order, with no backtracking, so an
            // argument listed before a literal takes its word; Brigadier tries a matching literal
            // first.
            if (child.requirement.test(source) && (!child.literal || child.name.equals(words[index]))) {
                arguments.put(child.name, words[index]);
                return child.execute(words, index + 1, source, arguments);
            }
        }
        return -1;
    }
}
