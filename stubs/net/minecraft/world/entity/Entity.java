// Stand-in for the game (Minecraft): Entity, only the members the mod uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.Level;
import net.minecraft.core.Holder;
import net.minecraft.core.TypedInstance;
import net.minecraft.world.phys.Vec3;
import java.util.ArrayDeque;

public class Entity implements TypedInstance<EntityType<?>> {
    public UUID uuid = UUID.randomUUID();
    public int id;
    public EntityType<?> type;
    public Component name;
    public RegistryAccess registryAccess;
    public double x, y, z;
    public boolean removed, passenger, vehicle, spectator, collidable;
    public int portalCooldown;
    public final Set<String> entityTags = new HashSet<>();

    public UUID getUUID() { return uuid; }

    public int getId() { return id; }

    public EntityType<?> getType() { return type; }

    public Component getName() { return name; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isRemoved() { return removed; }

    public boolean isPassenger() { return passenger; }

    public boolean isVehicle() { return vehicle; }

    public boolean isSpectator() { return spectator; }

    public boolean canBeCollidedWith(Entity other) { return collidable; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this); }

    public Set<String> entityTags() { return entityTags; }

    public int getPortalCooldown() { return portalCooldown; }

    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    public boolean invulnerable;

    /** Writes what the stand-in entity holds, under the game's key names. */
    public void saveWithoutId(ValueOutput out) {
        // Only these four keys are written; the game's entity also saves position, motion,
        // rotation, air, fire and more.
        out.putBoolean("OnGround", onGround);
        out.putBoolean("Invulnerable", invulnerable);
        out.putInt("PortalCooldown", portalCooldown);
        out.putIntArray("UUID", new int[] {(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()});
    }

    public Level level;

    public Level level() { return level; }

    /**
     * Sets the coordinates only, the same as setPosRaw; the game's setPos also moves the bounding
     * box and updates the entity's chunk tracking.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Takes the entity out of its level. */
    public void discard() {
        // Only raises the flag; the game's discard removes the entity from its level, with the
        // level's removal callbacks.
        removed = true;
    }

    public int tickCount;

    public Entity vehicleEntity;

    public Entity getVehicle() { return vehicleEntity; }

    public boolean isAlive() { return !removed; }

    @Override
    public Holder<EntityType<?>> typeHolder() { return type.builtInRegistryHolder(); }

    public boolean onGround;

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicleEntity != null) return false;
        vehicleEntity = vehicle;
        passenger = true;
        vehicle.vehicle = true;
        return true;
    }

    public void stopRiding() {
        if (vehicleEntity == null) return;
        vehicleEntity.vehicle = false;
        vehicleEntity = null;
        passenger = false;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 position() { return new Vec3(x, y, z); }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    private final ArrayDeque<Object> movementThisTick = new ArrayDeque<>();
}
