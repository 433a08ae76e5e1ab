// Stand-in for Brigadier (Mojang's command library): ArgumentBuilder, a node of the command tree and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** The literal word, or the argument's name. */
    public abstract String getName();

    /** As the help shows the node: the word, or the argument's name in angle brackets. */
    public abstract String usage();

    /** Reads this node's text at the reader's cursor: the argument's value, or null for a literal. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    /** Adds a child; a literal already there under the same word takes the new one's command and children. */
    public T then(ArgumentBuilder<S, ?> child) {
        for (ArgumentBuilder<S, ?> old : children) {
            // Only literals merge here; Brigadier merges any child of the same name, arguments
            // included.
            if (old instanceof LiteralArgumentBuilder && child instanceof LiteralArgumentBuilder
                    && old.getName().equals(child.getName())) {
                if (child.command != null) old.command = child.command;
                for (ArgumentBuilder<S, ?> grandchild : child.children) old.then(grandchild);
                return getThis();
            }
        }
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() { return children; }
    public Predicate<S> getRequirement() { return requirement; }
    public Command<S> getCommand() { return command; }
}
