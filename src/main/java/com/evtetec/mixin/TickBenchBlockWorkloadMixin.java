package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tick-bench block workload: at the start of every server tick, fills a box in the
 * overworld with stone and then clears it back to air, and sets a witness block to stone.
 * Off by default; the {@code structure_omg_optimization.tick_bench_blocks} property
 * carries the box as {@code minX,minY,minZ,maxX,maxY,maxZ}.
 */
@Mixin(MinecraftServer.class)
public class TickBenchBlockWorkloadMixin {
    // Declared before the static block, which reads BOX.
    private static final int[] BOX = new int[6];
    /**
     * Stays null and the workload stays off unless the property has exactly six comma-separated
     * integers; any other count is ignored without a warning.
     */
    private static int[] box;
    private static boolean enabled;
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();
    /**
     * Flags 3 both send the change to clients and update neighbours, so every block change does
     * the full amount of work.
     */
    private static final int SET_BLOCK_FLAGS = 3; // UPDATE_CLIENTS | UPDATE_NEIGHBORS
    private static final int SET_BLOCK_FLAGS_WITNESS = 3;
    private static final BlockPos WITNESS = new BlockPos(36, 74, 36);
    private static long fills;

    static {
        String spec = System.getProperty("structure_omg_optimization.tick_bench_blocks");
        if (spec != null && !spec.isBlank()) {
            try {
                String[] parts = spec.split(",");
                if (parts.length == BOX.length) {
                    box = new int[BOX.length];
                    for (int i = 0; i < BOX.length; i++) {
                        // Each part is trimmed, so "0, 64, 0, 15, 80, 15" parses. Min values
                        // greater than max leave the loops empty.
                        box[i] = Integer.parseInt(parts[i].trim());
                    }
                    enabled = true;
                }
            } catch (NumberFormatException e) {
                EvteTecOptimization.LOGGER.warn("[Structure OMG tick-bench] bad tick_bench_blocks='{}', the workload is off", spec);
            }
        }
    }

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void evteTec$tickBenchBlocks(BooleanSupplier haveTime, CallbackInfo ci) {
        if (!enabled) return;
        MinecraftServer server = (MinecraftServer) (Object) this;
        ServerLevel level = server.overworld();
        // Checked because the overworld may not exist yet on early ticks.
        if (level == null) return;
        if (box == null) return;

        // First half fills the whole box with stone, second half clears it back to air.
        for (int half = 0; half < 2; half++) {
            // The bounds are inclusive: 0,64,0,15,80,15 covers 16x17x16 = 4352 blocks, each set
            // twice per tick.
            for (int y = box[1]; y <= box[4]; y++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    for (int x = box[0]; x <= box[3]; x++) {
                        // A single shared mutable cursor is safe only because this runs on the
                        // server thread alone.
                        CURSOR.set(x, y, z);
                        if (half == 0) {
                            level.setBlock(CURSOR, Blocks.STONE.defaultBlockState(), SET_BLOCK_FLAGS);
                        } else {
                            level.setBlock(CURSOR, Blocks.AIR.defaultBlockState(), SET_BLOCK_FLAGS);
                        }
                    }
                }
            }
        }
        // Fixed witness block, set to stone every tick.
        level.setBlock(WITNESS, Blocks.STONE.defaultBlockState(), SET_BLOCK_FLAGS_WITNESS);
        // fills counts ticks, not blocks, so at 20 ticks a second this logs about every 30
        // seconds.
        if (++fills % 600 == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG tick-bench] block workload: {} ticks of a {}x{}x{} box on the server thread",
                    fills,
                    box[3] - box[0] + 1, box[4] - box[1] + 1, box[5] - box[2] + 1
            );
        }
    }
}
