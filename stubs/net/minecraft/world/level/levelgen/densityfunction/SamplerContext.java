// Stand-in for the game (Minecraft): SamplerContext (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.context.ContextKey;

public class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext(Map.of(), false);

    private final Map<ContextKey<?>, Object> fields;
    private final boolean caches;

    private SamplerContext(Map<ContextKey<?>, Object> fields, boolean caches) {
        this.fields = fields;
        this.caches = caches;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T getField(ContextKey<T> key) {
        return (T) fields.get(key);
    }

    public ScopedDensityBuffer acquireBuffer(DensityVolume volume) {
        return new ScopedDensityBuffer(volume.size());
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> fields = new HashMap<>();
        private boolean caches;

        public <T> Builder withField(ContextKey<T> key, T value) {
            fields.put(key, value);
            return this;
        }

        public Builder enableCaches() {
            caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(Map.copyOf(fields), caches);
        }
    }
}
