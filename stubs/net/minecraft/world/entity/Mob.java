// Stand-in for the game (Minecraft): Mob, only the members the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.server.level.ServerLevel;

public class Mob extends LivingEntity {
    public boolean persistenceRequired, customPersistence, customName, leashed, removeWhenFarAway;
    public Entity target, lastHurtByMob;
    public final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    public final DropChances dropChances = new DropChances();

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean requiresCustomPersistence() { return customPersistence; }

    public boolean hasCustomName() { return customName; }

    public boolean isLeashed() { return leashed; }

    public Entity getTarget() { return target; }

    public Entity getLastHurtByMob() { return lastHurtByMob; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return items.getOrDefault(slot, new ItemStack()); }

    public DropChances getDropChances() { return dropChances; }

    /**
     * The distance is ignored and the field is returned, false unless set; the game's base Mob
     * returns true.
     */
    public boolean removeWhenFarAway(double distanceSqr) { return removeWhenFarAway; }

    /** The stand-in mob has no despawn rule of its own: it stays. */
    public void checkDespawn() {
    }

    public final Brain<?> brain = new Brain<>();

    public Brain<?> getBrain() { return brain; }

    public boolean noAi;
    public PathNavigation navigation = new PathNavigation(this);

    public PathNavigation getNavigation() { return navigation; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    /** Leaves the level's navigating mobs as well. */
    @Override
    public void discard() {
        super.discard();
        if (level instanceof ServerLevel server) server.navigatingMobs.remove(this);
    }

    private float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.byEquipment(slot); }
}
