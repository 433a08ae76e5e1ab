// Stand-in for the game (Minecraft): Brain, only the members the mod uses.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    public final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    public final Set<Object> activeActivities = new HashSet<>();

    /**
     * Any non-null map entry counts as present; nothing here expires a memory.
     */
    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.get(type) != null; }

    public Set<Object> getActiveActivities() { return activeActivities; }
}
