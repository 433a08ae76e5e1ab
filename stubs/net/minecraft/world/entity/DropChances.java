// Stand-in for the game (Minecraft): DropChances, only the members the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class DropChances {
    public final Map<EquipmentSlot, Float> chances = new EnumMap<>(EquipmentSlot.class);
    public final Set<EquipmentSlot> preserved = EnumSet.noneOf(EquipmentSlot.class);

    public float byEquipment(EquipmentSlot slot) { return chances.getOrDefault(slot, 0f); }

    public boolean isPreserved(EquipmentSlot slot) { return preserved.contains(slot); }
}
