/*
 * Renders a density graph depth-first into one shared StringBuilder through the recursive dump,
 * then logs a header with the line count followed by every line. The seen map passed down the
 * recursion gives each expanded node a number in first-visit order. A node prints its own line
 * (name, scalars, range) before its function-valued children, each child under a " .name:" label.
 * Holders are only followed; they never get a number of their own.
 */
package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.IdentityHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * Logs a density-function graph as an indented tree. Record components are walked by reflection,
 * holders are followed, and nodes seen before are printed as {@code -> shared #N} instead of again.
 * Non-function components are shown inline as scalars.
 */
public final class DensityGraphDump {
    private DensityGraphDump() {
    }

    public static void dump(String title, DensityFunction root) {
        StringBuilder sb = new StringBuilder();
        // A fresh IdentityHashMap per call restarts numbering at #1 each dump, and matches by
        // identity, so equal but distinct records are printed separately.
        dump(root, 0, sb, new IdentityHashMap<>());
        // Logged line by line.
        String[] lines = sb.toString().split("\n");
        EvteTecOptimization.LOGGER.info("[Structure OMG density dump] {} ({} lines)", title, lines.length);
        for (String line : lines) {
            EvteTecOptimization.LOGGER.info("[Structure OMG density dump] {}", line);
        }
    }

    private static void dump(Object node, int depth, StringBuilder sb, IdentityHashMap<Object, Integer> seen) {
        // Indentation stops growing at 60 levels (120 spaces); the recursion itself is not
        // limited.
        String pad = "  ".repeat(Math.min(depth, 60));
        if (node == null) {
            sb.append(pad).append("null\n");
            return;
        }
        // Holders are handled before the seen lookup, so a holder reached twice prints its line
        // twice, while the function inside it is shown as shared the second time.
        if (node instanceof Holder<?> holder) {
            sb.append(pad).append("Holder ")
                .append(holder.unwrapKey().map(k -> k.identifier().toString()).orElse("direct")).append('\n');
            if (holder.value() instanceof DensityFunction inner) {
                dump(inner, depth + 1, sb, seen);
            }
            return;
        }
        Integer id = seen.get(node);
        if (id != null) {
            sb.append(pad).append("-> shared #").append(id).append(' ')
                .append(node.getClass().getSimpleName()).append('\n');
            return;
        }
        // Every put adds a new key, so size + 1 is unique: the root becomes #1 and its first
        // expanded child #2.
        int mine = seen.size() + 1;
        seen.put(node, mine);
        Class<?> type = node.getClass();
        sb.append(pad).append('#').append(mine).append(' ')
            .append(type.getName().substring(type.getName().lastIndexOf('.') + 1));
        if (!type.isRecord()) {
            sb.append(" (not a record)");
            if (node instanceof DensityFunction fn) {
                try {
                    // range() can throw; the node is then printed without a range.
                    sb.append(" range=").append(fn.range());
                } catch (RuntimeException ignored) {
                }
            }
            sb.append('\n');
            return;
        }
        RecordComponent[] comps = type.getRecordComponents();
        Object[] values = new Object[comps.length];
        StringBuilder scalars = new StringBuilder();
        StringBuilder subs = new StringBuilder();
        for (int i = 0; i < comps.length; i++) {
            try {
                Method accessor = comps[i].getAccessor();
                // Needed to read components of records that are not public; any failure shows the
                // value as <unreadable>.
                accessor.setAccessible(true);
                values[i] = accessor.invoke(node);
            } catch (ReflectiveOperationException | RuntimeException e) {
                values[i] = "<unreadable>";
            }
            Object value = values[i];
            // A collection counts as functions only when non-empty and its first element is a
            // DensityFunction; otherwise it is printed as a scalar.
            boolean isFn = value instanceof DensityFunction
                || value instanceof Holder
                || value instanceof Collection<?> c && !c.isEmpty()
                    && c.iterator().next() instanceof DensityFunction;
            if (!isFn) {
                scalars.append(' ').append(comps[i].getName()).append('=').append(shortOf(value));
            }
        }
        sb.append(scalars);
        if (node instanceof DensityFunction fn) {
            try {
                sb.append(" range=").append(fn.range());
            } catch (RuntimeException ignored) {
            }
        }
        sb.append('\n');
        // Reuses the values read above, so each accessor is invoked only once per node.
        for (int i = 0; i < comps.length; i++) {
            Object value = values[i];
            if (value instanceof DensityFunction || value instanceof Holder) {
                sb.append(pad).append(" .").append(comps[i].getName()).append(":\n");
                dump(value, depth + 1, sb, seen);
            } else if (value instanceof Collection<?> c && !c.isEmpty()
                && c.iterator().next() instanceof DensityFunction) {
                sb.append(pad).append(" .").append(comps[i].getName()).append("[]:\n");
                for (Object item : c) {
                    dump(item, depth + 1, sb, seen);
                }
            }
        }
    }

    private static String shortOf(Object value) {
        if (value == null) return "null";
        String text = String.valueOf(value);
        // A 100-character text is longer than 90, so it prints as SimpleName( plus its first 60
        // characters and "...)".
        return text.length() > 90 ? value.getClass().getSimpleName() + "(" + text.substring(0, 60) + "...)" : text;
    }
}
