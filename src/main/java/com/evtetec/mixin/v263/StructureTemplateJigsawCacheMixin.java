package com.evtetec.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.v263.JigsawListCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**P14: a per-template cache for {@link StructureTemplate#getJigsaws}. The jigsaw list of each
 * palette is cached per rotation in a slot array held by the template itself, and rebuilt when
 * the palette's jigsaw list no longer matches the cached entry or when the template is reloaded.
 *
 * The hook is @WrapMethod, so every path that does not use the cache falls back to the game's
 * own method. On referee calls the game's list is computed as well, compared against the cached
 * one and returned instead.
 */
@Mixin(StructureTemplate.class)
public abstract class StructureTemplateJigsawCacheMixin {

	@Shadow
	@Final
	private List<StructureTemplate.Palette> palettes;

	/** Slot array of palette count * 4 rotations, allocated lazily and replaced under the
	 * template's lock whenever its length no longer fits the palette count. */
	@Unique
	private volatile AtomicReferenceArray<JigsawListCache.Entry> evteTec$jigEntries;

	/** A reload of the template drops all cached slots. */
	@Inject(method = "load(Lnet/minecraft/core/HolderGetter;"
			+ "Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), require = 0)
	private void evteTec$onReload(final CallbackInfo ci) {
		// Nulling the array forces a fresh allocation on the next call, since both the palette
		// count and the jigsaws may change after load.
		evteTec$jigEntries = null;
	}

	@WrapMethod(
			method = "getJigsaws(Lnet/minecraft/core/BlockPos;"
					+ "Lnet/minecraft/world/level/block/Rotation;)"
					+ "Ljava/util/List;",
			require = 0
	)
	private List<StructureTemplate.JigsawBlockInfo> evteTec$cachedJigsaws(
			final BlockPos structurePos,
			final Rotation rotation,
			final Operation<List<StructureTemplate.JigsawBlockInfo>> original
	) {
		// Every exit that does not use the cache returns the game's own method, so any behaviour
		// left to the game is unchanged.
		if (!OmgOpt.structureJigsawListCache || !JigsawListCache.usable()
				|| structurePos == null || rotation == null) {
			return original.call(structurePos, rotation);
		}
		try {
			final List<StructureTemplate.Palette> all = palettes;
			final int count = all.size();
			if (count == 0) {
				return original.call(structurePos, rotation);
			}
			final StructureTemplate.Palette palette;
			final int index;
			if (count == 1) {
				palette = all.get(0);
				index = 0;
			} else {
				// With several palettes, the palette is chosen from structurePos in the same way
				// the game does, so the cache picks the same palette as the game.
				palette = new StructurePlaceSettings().getRandomPalette(all, structurePos);
				index = all.indexOf(palette);
				// A palette not found in the list cannot be given a slot, so the game's method
				// answers instead.
				if (index < 0) {
					return original.call(structurePos, rotation);
				}
			}
			final List<StructureTemplate.JigsawBlockInfo> jigsaws = palette.jigsaws();

			AtomicReferenceArray<JigsawListCache.Entry> entries = evteTec$jigEntries;
			// Four slots per palette, one per Rotation value, so slot = index * 4 + ordinal;
			// palette 2 at rotation ordinal 3 gives slot 11.
			final int expectedLen = count * 4;
			if (entries == null || entries.length() != expectedLen) {
				// Double-checked under the template's lock, so concurrent callers share one array
				// and do not overwrite each other's replacement.
				synchronized (this) {
					entries = evteTec$jigEntries;
					if (entries == null || entries.length() != expectedLen) {
						entries = new AtomicReferenceArray<>(expectedLen);
						evteTec$jigEntries = entries;
					}
				}
			}

			final int slot = (index * 4) + rotation.ordinal();
			JigsawListCache.Entry entry = entries.get(slot);
			// A stale entry is replaced when it no longer matches the palette's current jigsaw
			// list; two threads racing here may both build, and the last write wins.
			if (entry == null || !entry.matches(jigsaws)) {
				entry = JigsawListCache.Entry.build(jigsaws, rotation);
				entries.set(slot, entry);
				JigsawListCache.BUILT.increment();
			}

			final List<StructureTemplate.JigsawBlockInfo> ours = entry.list(structurePos);
			JigsawListCache.called();

			if (!JigsawListCache.takeReferee()) {
				return ours;
			}
			JigsawListCache.REFEREED.increment();
			// Planting alters only our own list, which is then dropped, because the game's list is
			// the one returned.
			if (JigsawListCache.plantNow() && !ours.isEmpty()) {
				// control for the referee itself: alter the first entry of OUR list so the
				// comparison below must report a mismatch
				final StructureTemplate.JigsawBlockInfo first = ours.get(0);
				final BlockState other = first.state() == Blocks.STONE.defaultBlockState()
						? Blocks.DIRT.defaultBlockState()
						: Blocks.STONE.defaultBlockState();
				ours.set(0, first.withInfo(first.pos(), other));
			}
			// on a referee call the game's own list is returned
			final List<StructureTemplate.JigsawBlockInfo> game = original.call(structurePos, rotation);
			// On every referee call the game's list is returned, so a mismatch is recorded but
			// never reaches the caller.
			if (!JigsawListCache.same(ours, game)) {
				JigsawListCache.mismatch("template with " + game.size()
						+ " jigsaws, rotation " + rotation + ", at " + structurePos);
			}
			return game;
		} catch (final Throwable t) {
			// Any failure, including within the referee path, falls back to the game's own result.
			JigsawListCache.fail(t);
			return original.call(structurePos, rotation);
		}
	}
}
