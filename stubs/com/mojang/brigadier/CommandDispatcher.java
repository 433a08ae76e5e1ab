// Stand-in for Brigadier (Mojang's command library): CommandDispatcher, holds the command trees and runs a line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unlike Brigadier's dispatcher, register here returns nothing and keeps the builder itself as the
 * node. execute commits to the first child whose text parses and never backtracks into other
 * branches, where Brigadier tries every relevant child and keeps the best parse. Its error
 * messages are its own.
 */
public class CommandDispatcher<S> {
    /** Holds the registered commands as the children of a root with no word of its own. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the line word by word down the tree (a literal before an argument), then runs the last node's
     * command; an unknown word, a missing or ill-typed argument end in a CommandSyntaxException.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error(reader, "a space is expected");
                reader.skip();
            }
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argumentError = null;
            for (ArgumentBuilder<S, ?> child : sorted(node, source)) {
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException(child.usage() + ": unexpected text");
                    if (value != null) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (!(child instanceof LiteralArgumentBuilder) && argumentError == null) argumentError = e;
                }
            }
            reader.setCursor(start);
            if (next == null && argumentError != null) throw error(reader, argumentError.getMessage());
            if (next == null) {
                String word = new StringReader(reader.getRemaining()).readUnquotedString();
                throw error(reader, "unknown command '" + word + "'" + expected(node, source));
            }
            node = next;
            reader.setCursor(start);
            next.parse(reader);
        }
        if (node.getCommand() == null) {
            throw error(reader, node == root ? "empty command" : "incomplete command" + expected(node, source));
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private List<ArgumentBuilder<S, ?>> sorted(ArgumentBuilder<S, ?> node, S source) {
        return node.getChildren().stream()
                .filter(c -> c.getRequirement().test(source))
                .sorted((a, b) -> Boolean.compare(!(a instanceof LiteralArgumentBuilder), !(b instanceof LiteralArgumentBuilder)))
                .collect(Collectors.toList());
    }

    private String expected(ArgumentBuilder<S, ?> node, S source) {
        List<String> names = sorted(node, source).stream().map(ArgumentBuilder::usage).collect(Collectors.toList());
        if (names.isEmpty()) return "";
        String shown = String.join(", ", names.subList(0, Math.min(12, names.size())));
        return "; expected " + (names.size() > 12 ? "one of " + names.size() + ", e.g. " + shown + ", ..." : shown);
    }

    private static CommandSyntaxException error(StringReader reader, String message) {
        return new CommandSyntaxException(message + " (at character " + (reader.getCursor() + 1)
                + " of \"" + reader.getString() + "\")");
    }
}
