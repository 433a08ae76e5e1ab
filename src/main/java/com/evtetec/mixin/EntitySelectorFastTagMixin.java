package com.evtetec.mixin;

import com.evtetec.compat.selector.EvteTecTagPredicate;

/**
 * Tag fast exit: when one of the selector's own non-inverted tag filters names a
 * tag that no entity carries, the selector is answered with an empty list right
 * away, after the usual permission check.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.arguments.selector.EntitySelector.class)
public abstract class EntitySelectorFastTagMixin {

	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
	private java.util.List<java.util.function.Predicate<net.minecraft.world.entity.Entity>> contextFreePredicates;
	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private boolean includesEntities;
	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private boolean currentEntity;
	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private String playerName;
	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private java.util.UUID entityUUID;
	@org.spongepowered.asm.mixin.Shadow private void checkPermissions(net.minecraft.commands.CommandSourceStack source)
		throws com.mojang.brigadier.exceptions.CommandSyntaxException { throw new AssertionError(); }

	@org.spongepowered.asm.mixin.injection.Inject(
		method = "findEntities(Lnet/minecraft/commands/CommandSourceStack;)Ljava/util/List;",
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, require = 0)
	private void evteTec$tagFastExit(
		net.minecraft.commands.CommandSourceStack source,
		org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<java.util.List<? extends net.minecraft.world.entity.Entity>> cir)
		throws com.mojang.brigadier.exceptions.CommandSyntaxException
	{
		// With the guard off, the selector always runs the vanilla search.
		if (!com.evtetec.opt.OmgOpt.entityTagGuard) return;
		// only plain entity searches, not @s, player names or UUIDs
		if (!this.includesEntities || this.currentEntity || this.playerName != null || this.entityUUID != null) return;
		// Without context-free predicates there is no tag filter to check.
		if (this.contextFreePredicates == null || this.contextFreePredicates.isEmpty()) return;
		for (int i = 0; i < this.contextFreePredicates.size(); i++) {
			java.util.function.Predicate<net.minecraft.world.entity.Entity> p = this.contextFreePredicates.get(i);
			// Vanilla tag predicates and all other filters are skipped, so only
			// EvteTecTagPredicate can trigger the exit.
			if (!(p instanceof EvteTecTagPredicate tp)) continue; // only our own tag predicates are inspected
			// An inverted tag such as tag=!x matches entities without the tag, so a missing tag
			// cannot empty the result.
			if (tp.isInverted()) continue;
			String tag = tp.getTag();
			// An empty tag is skipped because it names no tag to look up.
			if (tag.isEmpty()) continue;
			// One filter naming an absent tag is enough; the others are not checked after it.
			if (com.evtetec.compat.selector.EntitySelectorFastTagGuard.hasAnyEntityWithTag(tag)) continue;
			// Runs before the early return, so a source without permission still gets vanilla's
			// error instead of an empty list.
			this.checkPermissions(source); // keeps vanilla's permission error
			cir.setReturnValue((java.util.List) java.util.Collections.emptyList());
			return;
		}
	}
}
