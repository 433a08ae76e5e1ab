package com.evtetec.mixin;

import com.evtetec.compat.selector.ParserPredicatesAccess;
import com.evtetec.compat.selector.TypeTagCarrier;

/**
 * Records the option keys of a selector in parse order and tells the built
 * selector whether its {@code type} tag may be used as an index hint: every key
 * must be in {@link #PURE}, a {@code type} key must be present, and no {@code nbt}
 * key may come before the last {@code type} key.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.commands.arguments.selector.EntitySelectorParser.class)
public abstract class EntitySelectorParserKeysMixin implements ParserPredicatesAccess {

	/**
	 * The parser's predicate list itself is handed out, not a copy, so callers see later
	 * additions.
	 */
	@org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
	private java.util.List<java.util.function.Predicate<net.minecraft.world.entity.Entity>> predicates;

	@Override
	public java.util.List<java.util.function.Predicate<net.minecraft.world.entity.Entity>> evteTec$predicates() {
		return this.predicates;
	}

	/**
	 * Options whose keys may come before the type hint; any key outside this set makes the
	 * selector ineligible.
	 */
	@org.spongepowered.asm.mixin.Unique
	private static final java.util.Set<String> PURE = java.util.Set.of(
		"name", "distance", "level", "x", "y", "z", "dx", "dy", "dz",
		"x_rotation", "y_rotation", "limit", "sort", "gamemode", "team",
		"type", "tag", "nbt", "scores");

	@org.spongepowered.asm.mixin.Unique
	private java.util.List<String> evteTec$keys;

	// the key list is created on the first options block
	@org.spongepowered.asm.mixin.injection.Inject(method = "parseOptions()V",
		at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
	private void evteTec$startKeys(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Only created if missing, so a second options block in the same parser adds to the same
		// list.
		if (this.evteTec$keys == null) this.evteTec$keys = new java.util.ArrayList<>(4);
	}

	// records each option key without changing the option lookup
	@com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
		method = "parseOptions()V",
		at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
			target = "Lnet/minecraft/commands/arguments/selector/options/EntitySelectorOptions;get(Lnet/minecraft/commands/arguments/selector/EntitySelectorParser;Ljava/lang/String;I)Lnet/minecraft/commands/arguments/selector/options/EntitySelectorOptions$Modifier;"),
		require = 0)
	private net.minecraft.commands.arguments.selector.options.EntitySelectorOptions.Modifier evteTec$noteKey(
		net.minecraft.commands.arguments.selector.EntitySelectorParser parser, String key, int cursor,
		com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.commands.arguments.selector.options.EntitySelectorOptions.Modifier> original) {
		net.minecraft.commands.arguments.selector.options.EntitySelectorOptions.Modifier modifier = original.call(parser, key, cursor);
		// The key is recorded only after the lookup returns; a lookup that throws adds nothing.
		if (this.evteTec$keys != null) this.evteTec$keys.add(key);
		return modifier;
	}

	@org.spongepowered.asm.mixin.Unique
	private static boolean eligible(java.util.List<String> keys) {
		// The last type key counts, so type=a,nbt={},type=b is still ineligible because nbt comes
		// before the last type.
		int lastType = keys.lastIndexOf("type");
		// Without a type key there is no tag to use as a hint.
		if (lastType < 0 || !PURE.containsAll(keys)) return false;
		int firstNbt = keys.indexOf("nbt");
		// Example: [type, nbt] is eligible, while [nbt, type] is not.
		return firstNbt < 0 || firstNbt > lastType;
	}

	@org.spongepowered.asm.mixin.injection.Inject(
		method = "getSelector()Lnet/minecraft/commands/arguments/selector/EntitySelector;",
		at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
	private void evteTec$tellSelector(
		org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.commands.arguments.selector.EntitySelector> cir) {
		// A selector that does not carry the interface gets no eligibility flag.
		if (cir.getReturnValue() instanceof TypeTagCarrier carrier) {
			java.util.List<String> keys = this.evteTec$keys;
			// A parser that never reached parseOptions has no key list and is marked ineligible.
			carrier.evteTec$setTypeTagEligible(keys != null && eligible(keys));
		}
	}
}
