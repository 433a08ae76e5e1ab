// Stand-in for Brigadier (Mojang's command library): CommandContext, the source and parsed arguments of a run.
package com.mojang.brigadier.context;

import java.util.Map;

/**
 * The constructor takes only the source and the argument values, where Brigadier's context also
 * carries the input, nodes and range.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("no argument '" + name + "' in this command");
        if (!type.isInstance(value)) throw new IllegalArgumentException("argument '" + name + "' is " + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
        return type.cast(value);
    }
}
