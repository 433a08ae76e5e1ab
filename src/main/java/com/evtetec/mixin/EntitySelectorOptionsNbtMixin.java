package com.evtetec.mixin;

/**
 * NBT key filter for the {@code nbt=} selector option: when the pattern holds
 * only simple keys, the entity save writes just the keys the pattern needs
 * instead of the full entity data. Complex or nested patterns keep the full save.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.arguments.selector.options.EntitySelectorOptions.class)
public abstract class EntitySelectorOptionsNbtMixin {

	@com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
		method = "lambda$bootStrap$45(Lnet/minecraft/nbt/CompoundTag;ZLnet/minecraft/world/entity/Entity;)Z",
		at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/Entity;saveWithoutId(Lnet/minecraft/world/level/storage/ValueOutput;)V"),
		require = 0)
	private static void evteTec$saveNeededKeys(net.minecraft.world.entity.Entity entity,
			net.minecraft.world.level.storage.ValueOutput out,
			com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original,
			@com.llamalad7.mixinextras.sugar.Local(argsOnly = true) net.minecraft.nbt.CompoundTag pattern) {
		// filter off, no pattern or another output type: full save
		if (!com.evtetec.opt.OmgOpt.nbtKeyFilter || pattern == null || !(out instanceof net.minecraft.world.level.storage.TagValueOutput real)) {
			// The full vanilla save is written into the original output.
			original.call(entity, out);
			return;
		}
		// only a fresh output and a pattern of simple keys take the filtered save
		boolean fast = real.isEmpty() && !com.evtetec.opt.NbtKeyFilter.isComplexOrNested(pattern);
		if (!fast) {
			original.call(entity, out);
			return;
		}
		// A negative count means the helper saved in full; a count of zero or more is the number
		// of keys left out.
		int skipped = com.evtetec.opt.NbtKeyFilter.save(real, pattern.keySet(), w -> original.call(entity, w));
		// verify mode: compare against a full save and redo the save in full on a mismatch
		if (skipped >= 0 && com.evtetec.opt.OmgOpt.entityVerify
			&& !evteTec$sameNeededKeys(entity, real, pattern)) {
			// After a redo the save counts as a full one, so it is tallied as redone rather than
			// filtered.
			skipped = -1;
			com.evtetec.opt.NbtKeyFilter.redo(real, w -> original.call(entity, w));
		}
		if (skipped >= 0) { com.evtetec.opt.OmgOpt.NBT_FILTERED.incrementAndGet(); com.evtetec.opt.OmgOpt.NBT_SKIPPED.addAndGet(skipped); }
		else com.evtetec.opt.OmgOpt.NBT_REDONE.incrementAndGet();
	}

	@org.spongepowered.asm.mixin.Unique
	private static boolean evteTec$sameNeededKeys(net.minecraft.world.entity.Entity entity,
			net.minecraft.world.level.storage.TagValueOutput filtered, net.minecraft.nbt.CompoundTag pattern) {
		// Counted on each check, whether or not it finds a difference.
		com.evtetec.opt.OmgOpt.NBT_VERIFIED.incrementAndGet();
		net.minecraft.world.level.storage.TagValueOutput full = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
			net.minecraft.util.ProblemReporter.DISCARDING, entity.registryAccess());
		// A second full save, so verify mode saves the entity twice.
		entity.saveWithoutId(full);
		net.minecraft.nbt.CompoundTag a = filtered.buildResult();
		net.minecraft.nbt.CompoundTag b = full.buildResult();
		for (String key : pattern.keySet()) {
			// Keys missing from both saves give two nulls, which count as equal.
			net.minecraft.nbt.Tag x = a.get(key), y = b.get(key);
			// a player's SelectedItem is not compared
			if (!java.util.Objects.equals(x, y)
				&& !(entity instanceof net.minecraft.server.level.ServerPlayer && "SelectedItem".equals(key))) {
				com.evtetec.opt.OmgOpt.NBT_MISMATCH.incrementAndGet();
				// A single mismatch turns the filter off for every later selector as well.
				com.evtetec.opt.OmgOpt.nbtKeyFilter = false;
				com.evtetec.EvteTecOptimization.LOGGER.error(
					"[omgopt] nbt key filter DIFFERS from the full save for key '{}' of {} (filtered {}, full {}) - switched OFF",
					key, entity, x, y);
				return false;
			}
		}
		return true;
	}
}
