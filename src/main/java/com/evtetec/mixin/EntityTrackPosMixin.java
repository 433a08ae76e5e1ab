package com.evtetec.mixin;

import com.evtetec.opt.TrackIndex;

/*
 * TrackIndex hooks: position updates from setPosRaw and vehicle marking when a
 * passenger is added.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.entity.Entity.class)
public abstract class EntityTrackPosMixin implements TrackIndex.Slot {

	@org.spongepowered.asm.mixin.Unique private com.evtetec.opt.TrackIndex evteTec$trackIdx;
	/**
	 * Offset by one so that the default 0 means no slot and slot 0 is stored as 1.
	 */
	@org.spongepowered.asm.mixin.Unique private int evteTec$trackSlot1; // 0 = unattached, else slot+1

	@org.spongepowered.asm.mixin.injection.Inject(method = "setPosRaw(DDD)V",
		at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
	private void evteTec$trackPos(double x, double y, double z,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		com.evtetec.opt.TrackIndex idx = this.evteTec$trackIdx;
		if (idx != null) {
			net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity)(Object)this;
			// Position is read back from the entity after setPosRaw, not from the x and z
			// arguments.
			idx.onMove(this.evteTec$trackSlot1 - 1, self.getX(), self.getZ());
		}
	}

	// marks this entity and every vehicle below it as a vehicle in its track index
	@org.spongepowered.asm.mixin.injection.Inject(method = "addPassenger(Lnet/minecraft/world/entity/Entity;)V",
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
	private void evteTec$trackVehicle(net.minecraft.world.entity.Entity passenger,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		try {
			// Walks up the vehicle chain, marking every entity in it up to the bottom vehicle.
			for (net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity)(Object)this; e != null;
					e = e.getVehicle()) {
				// Each link is checked for its own index, since vehicles may belong to a different
				// index or none.
				if (e instanceof com.evtetec.opt.TrackIndex.Slot slot) {
					com.evtetec.opt.TrackIndex idx = slot.evteTec$trackIndex();
					if (idx != null) idx.markVehicle(slot.evteTec$trackSlot());
				}
			}
		} catch (Throwable t) { // a failing hook must never break vanilla riding
			com.evtetec.opt.TrackIndex.markBroken("the passenger hook failed: " + t);
		}
	}

	@Override public com.evtetec.opt.TrackIndex evteTec$trackIndex() { return this.evteTec$trackIdx; }
	@Override public int evteTec$trackSlot() { return this.evteTec$trackSlot1 - 1; } // only call under idx!=null -> slot>=0
	@Override public void evteTec$trackAttach(com.evtetec.opt.TrackIndex idx, int slot) {
		this.evteTec$trackIdx = idx;
		// Detaching with a null index also resets the slot to unattached.
		this.evteTec$trackSlot1 = idx == null ? 0 : slot + 1;
	}
}
