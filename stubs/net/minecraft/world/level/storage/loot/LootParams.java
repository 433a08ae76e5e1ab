// Stand-in for the game (Minecraft): LootParams, only the members the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }

    /**
     * A missing key gives null here, while the game's LootParams throws for a missing parameter.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParameter(ContextKey<T> key) { return (T) params.get(key); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        /**
         * The key set is ignored, and the game checks the parameters against it.
         */
        public LootParams create(ContextKeySet set) { return new LootParams(level, params); }
    }
}
