// Stand-in for the game (Minecraft): AbortableIterationConsumer, only the members the mod uses.
package net.minecraft.util;

public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);

    enum Continuation {
        CONTINUE, ABORT;

        public boolean shouldAbort() { return this == ABORT; }
    }
}
