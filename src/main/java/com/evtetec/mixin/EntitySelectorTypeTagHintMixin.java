package com.evtetec.mixin;

import com.evtetec.compat.selector.EvteTecTypeTagPredicate;
import com.evtetec.compat.selector.TypeTagCarrier;
import com.evtetec.opt.OmgOpt;

/**
 * Type tag hint: for an eligible selector with a non-inverted {@code type=#tag}
 * filter, the tag is published as a {@link com.evtetec.opt.TypeTagHint} for
 * the duration of the {@code getEntities} call in {@code addEntities}.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.arguments.selector.EntitySelector.class)
public abstract class EntitySelectorTypeTagHintMixin implements TypeTagCarrier {

	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
	private java.util.List<java.util.function.Predicate<net.minecraft.world.entity.Entity>> contextFreePredicates;

	@org.spongepowered.asm.mixin.Unique private boolean evteTec$eligible;
	/**
	 * Set to 0 by every eligibility change, so the tag is looked up again.
	 */
	@org.spongepowered.asm.mixin.Unique private byte evteTec$state; // 0 not resolved yet, 1 no tag, 2 tag found
	@org.spongepowered.asm.mixin.Unique private net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> evteTec$tag;

	@Override
	public void evteTec$setTypeTagEligible(boolean eligible) {
		this.evteTec$eligible = eligible;
		// Clears the cached tag state; the tag is found again on next use.
		this.evteTec$state = 0;
	}

	@com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(require = 0, method = "addEntities",
		at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerLevel;getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Ljava/util/function/Predicate;Ljava/util/List;I)V"))
	private void evteTec$hintTypeTag(
		net.minecraft.server.level.ServerLevel level,
		net.minecraft.world.level.entity.EntityTypeTest typeTest,
		java.util.function.Predicate predicate,
		java.util.List result,
		int maxAmount,
		com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original) {
		// a plain EntityType test needs no hint
		net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tag = OmgOpt.typeTagIndex && OmgOpt.entityIndex && !(typeTest instanceof net.minecraft.world.entity.EntityType)
			? this.evteTec$tag() : null;
		// A null tag covers index off, a plain EntityType test, an ineligible selector and no
		// matching tag.
		if (tag == null) {
			original.call(level, typeTest, predicate, result, maxAmount);
			return;
		}
		// The hint is visible only while getEntities runs and is removed in finally.
		com.evtetec.opt.TypeTagHint.set(new com.evtetec.opt.TypeTagHint.Active(tag, typeTest));
		try {
			original.call(level, typeTest, predicate, result, maxAmount);
		} finally { // the hint is cleared even when the search throws
			com.evtetec.opt.TypeTagHint.clear();
		}
	}

	// resolved once per eligibility change: the first non-inverted type tag predicate
	@org.spongepowered.asm.mixin.Unique
	private net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> evteTec$tag() {
		if (this.evteTec$state == 0) {
			net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> found = null;
			if (this.evteTec$eligible && this.contextFreePredicates != null) {
				for (java.util.function.Predicate<net.minecraft.world.entity.Entity> p : this.contextFreePredicates) {
					// Only the first non-inverted type tag is used; inverted ones would exclude
					// the tag's types, not narrow to them.
					if (p instanceof EvteTecTypeTagPredicate t && !t.isInverted()) { found = t.getTag(); break; }
				}
			}
			this.evteTec$tag = found;
			// State 1 caches the absence of a tag, so an eligible selector without one is not
			// scanned again.
			this.evteTec$state = (byte)(found == null ? 1 : 2);
		}
		return this.evteTec$tag;
	}
}
