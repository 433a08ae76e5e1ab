package com.evtetec.opt;

import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Builds the palette-container tags ("palette" and "data") directly instead of through the game's codec.
 * Sampled results are compared against the codec's output; any difference switches the direct path off
 * for the rest of the run.
 */
public final class PaletteNbt {

    private PaletteNbt() {}

    // The first CHECK_FIRST containers are compared with the codec, after that one in
    // every CHECK_EVERY calls.
    private static final long CHECK_FIRST = RefereeDiet.first(20_000L, 2_000L);
    /**
     * CHECKED counts compare() calls and CALLS counts sampled checking() calls; the two advance
     * independently.
     */
    private static final java.util.concurrent.atomic.AtomicLong CHECKED =
            new java.util.concurrent.atomic.AtomicLong();
    private static final long CHECK_EVERY = RefereeDiet.every(256L, 1_024L);
    private static final java.util.concurrent.atomic.AtomicLong CALLS =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong DIRECT =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong MISMATCHES =
            new java.util.concurrent.atomic.AtomicLong();
    private static volatile boolean off;
    private static volatile boolean logged;

    /** Builds this tag, or null when the direct path declines and the codec must be used. */
    public static net.minecraft.nbt.Tag build(String key, Object raw, PalettedContainerFactory factory) {
        // off only ever goes from false to true, so once the direct path is disabled it stays
        // disabled until restart.
        if (off || !OmgOpt.fastPaletteNbt || !(raw instanceof net.minecraft.world.level.chunk.PalettedContainerRO<?> container)) {
            return null;        // switched off, flag off, or not a paletted container: the codec
        }
        try {
            net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
            net.minecraft.world.level.chunk.PalettedContainerRO.PackedData<?> packed;
            if ("block_states".equals(key)) {
                packed = container.pack(factory.blockStatesStrategy());
                for (Object state : packed.paletteEntries()) {
                    net.minecraft.nbt.CompoundTag entry = blockState((net.minecraft.world.level.block.state.BlockState) state);
                    if (entry == null) {
                        // Declining returns null for the whole container, so a palette is never
                        // written half built.
                        return null;    // not reproduced below; take the codec rather than guess
                    }
                    palette.add(entry);
                }
            } else if ("biomes".equals(key)) {
                packed = container.pack(factory.biomeStrategy());
                for (Object holder : packed.paletteEntries()) {
                    java.util.Optional<?> location = ((net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>) holder).unwrapKey();
                    if (location.isEmpty()) {
                        return null;    // a biome without a key: take the codec
                    }
                    palette.add(net.minecraft.nbt.StringTag.valueOf(
                            ((net.minecraft.resources.ResourceKey<?>) location.get()).identifier().toString()));
                }
            } else {
                return null;
            }
            out.put("palette", palette);
            java.util.Optional<java.util.stream.LongStream> storage = packed.storage();
            // No data tag is written when the packed form has no storage.
            if (storage.isPresent()) {
                out.put("data", new net.minecraft.nbt.LongArrayTag(storage.get().toArray()));
            }
            return out;
        } catch (RuntimeException | LinkageError e) {
            off = true;
            com.evtetec.EvteTecOptimization.LOGGER.warn("[Structure OMG chunk save] direct palette tags disabled: {}", e.toString());
            return null;
        }
    }

    private static net.minecraft.nbt.CompoundTag blockState(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The default key comes back for unknown blocks. It is accepted only for real air, so an
        // unregistered block is not saved as air.
        if (id.equals(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getDefaultKey())
                && !state.is(net.minecraft.world.level.block.Blocks.AIR)) {
            return null;        // unregistered block: take the codec
        }
        tag.putString("Name", id.toString());
        java.util.Collection<net.minecraft.world.level.block.state.properties.Property<?>> properties =
                state.getBlock().getStateDefinition().getProperties();
        if (!properties.isEmpty()) {
            net.minecraft.nbt.CompoundTag props = new net.minecraft.nbt.CompoundTag();
            // Properties are written in the state definition's order, and each value is written by
            // its property's name for that value.
            for (net.minecraft.world.level.block.state.properties.Property property : properties) {
                props.putString(property.getName(), property.getName(state.getValue(property)));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    /** Should the codec also be consulted so the result can be compared? For the first
     *  CHECK_FIRST compared containers, then for one in every CHECK_EVERY calls. */
    public static boolean checking() {
        // CALLS only advances after the first CHECK_FIRST compares, because || short-circuits.
        return CHECKED.get() < CHECK_FIRST || CALLS.incrementAndGet() % CHECK_EVERY == 0;
    }

    /** Compares against the codec's own output and falls back for good on any difference. */
    public static boolean compare(net.minecraft.nbt.Tag mine, net.minecraft.nbt.Tag reference) {
        CHECKED.incrementAndGet();
        if (mine.equals(reference)) {
            // The summary is logged once, when successful compares reach CHECK_FIRST. The logged
            // flag is not atomic, so two threads may both log it.
            if (DIRECT.incrementAndGet() >= CHECK_FIRST && !logged) {
                logged = true;
                com.evtetec.EvteTecOptimization.LOGGER.info(
                        "[Structure OMG chunk save] direct palette tags: {} containers compared with the game's codec, {} differences",
                        DIRECT.get(), MISMATCHES.get());
            }
            return true;
        }
        MISMATCHES.incrementAndGet();
        // Any difference disables the direct path for good, even if the container was only one of
        // the sampled ones.
        off = true;
        com.evtetec.EvteTecOptimization.LOGGER.error(
                "[Structure OMG chunk save] direct palette tag DIFFERS from the game's codec ({} against {}); switched OFF for this run",
                mine, reference);
        return false;
    }
}
