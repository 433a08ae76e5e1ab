/*
 * Supplies NoiseChunk.BlockStateFiller implementations that turn a position into a block state
 * through the aquifer. Some produce states directly, and two of them carry a one-shot aquifer call
 * that reset re-arms when a pooled instance is reused. RefereeRule and PoisonRule run a real
 * filler next to a variant and count differences in SkyCells, SolidCells or InterpSkip. Both
 * return the real filler's result.
 */
package com.evtetec.terrain;

import com.evtetec.terrain.mixin.NoiseInterpolatorCornersAccessor;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

public final class NoiseChunkBlockFillers {
    private NoiseChunkBlockFillers() {
    }

    public static final class FastRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;

        public FastRule(Aquifer aquifer) {
            this.aquifer = aquifer;
        }

        /**
         * Passes a fixed density of -1.0 instead of a sampled one, so every position gets the
         * aquifer's answer for that single density.
         */
        public BlockState calculate(DensityFunction.FunctionContext context) {
            return this.aquifer.computeSubstance(context, -1.0);
        }
    }

    public static final class ConstRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;
        private BlockState state;
        private double density;
        private boolean first = true;

        public ConstRule(Aquifer aquifer, BlockState state, double density) {
            this.aquifer = aquifer;
            this.state = state;
            this.density = density;
        }

        /**
         * Re-arms the one-shot aquifer call and returns this, so a pooled instance can be reset
         * and handed over in one expression.
         */
        public ConstRule reset(BlockState state, double density) {
            this.state = state;
            this.density = density;
            this.first = true;
            return this;
        }

        public BlockState calculate(DensityFunction.FunctionContext context) {
            // Only the first call after construction or reset runs the aquifer, and its result is
            // discarded. That call matters only for what it leaves in the aquifer; every call
            // returns the fixed state.
            if (this.first) {
                this.first = false;
                this.aquifer.computeSubstance(context, this.density);
            }
            return this.state;
        }
    }

    public static final class AirRule implements NoiseChunk.BlockStateFiller {
        public static final AirRule INSTANCE = new AirRule();
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();

        public BlockState calculate(DensityFunction.FunctionContext context) {
            return AIR;
        }
    }

    public static final class RefereeRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;
        private final NoiseChunk.BlockStateFiller real;
        private final NoiseChunk.BlockStateFiller fast;
        private final int mode;

        public RefereeRule(Aquifer aquifer, NoiseChunk.BlockStateFiller real, NoiseChunk.BlockStateFiller fast, int mode) {
            this.aquifer = aquifer;
            this.real = real;
            this.fast = fast;
            this.mode = mode;
        }

        public BlockState calculate(DensityFunction.FunctionContext context) {
            // Mode 2 and mode 1 pass the fast state through SkyCells, with null turned into air
            // first for mode 1. Any other mode may swap it for stone when SolidCells.plantNow says
            // so.
            BlockState fastState = this.fast.calculate(context);
            if (this.mode == 2) {
                fastState = SkyCells.maybePlantLow(fastState);
            } else if (this.mode == 1) {
                fastState = SkyCells.maybePlant(fastState == null ? Blocks.AIR.defaultBlockState() : fastState);
            } else if (SolidCells.plantNow()) {
                fastState = Blocks.STONE.defaultBlockState();
            }
            // The flag is read right after each filler runs, because the next calculate can change
            // it. Reading it later would compare the wrong flags.
            boolean fastFlag = this.aquifer.shouldScheduleFluidUpdate();
            BlockState reference = this.real.calculate(context);
            boolean realFlag = this.aquifer.shouldScheduleFluidUpdate();
            if (this.mode == 2) {
                SkyCells.LOW_BLOCKS_COMPARED.increment();
            } else if (this.mode == 1) {
                SkyCells.BLOCKS_COMPARED.increment();
            } else {
                SolidCells.BLOCKS_COMPARED.increment();
            }
            // BlockStates are compared by identity, as they are shared instances. && binds tighter
            // than ||, so mode 2 checks only the state, while other modes also need the
            // fluid-update flags to agree.
            if (reference != fastState || this.mode != 2 && realFlag != fastFlag) {
                String what = fastState + " against " + reference + ", update flag " + fastFlag + " against " + realFlag + " at " + context.blockX() + " " + context.blockY() + " " + context.blockZ();
                if (this.mode == 2) {
                    SkyCells.lowMismatch(what);
                } else if (this.mode == 1) {
                    SkyCells.mismatch(what);
                } else {
                    SolidCells.mismatch(what);
                }
            }
            // The reference is always returned, so the fast path only feeds the counters.
            return reference;
        }
    }

    public static final class PoisonRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;
        private final NoiseChunk.BlockStateFiller real;
        private final NoiseInterpolatorCornersAccessor[] targets;
        private final double[] saved;

        public PoisonRule(Aquifer aquifer, NoiseChunk.BlockStateFiller real, NoiseInterpolatorCornersAccessor[] targets) {
            this.aquifer = aquifer;
            this.real = real;
            this.targets = targets;
            this.saved = new double[targets.length];
        }

        public BlockState calculate(DensityFunction.FunctionContext context) {
            BlockState answer = this.real.calculate(context);
            boolean flag = this.aquifer.shouldScheduleFluidUpdate();

            // Each target's value is saved and replaced with NaN before the real filler runs
            // again, so a value it uses shows up in the second result.
            for (int i = 0; i < this.targets.length; i++) {
                this.saved[i] = this.targets[i].evteTec$value();
                this.targets[i].evteTec$setValue(Double.NaN);
            }

            BlockState poisoned;
            boolean poisonedFlag;
            try {
                poisoned = this.real.calculate(context);
                poisonedFlag = this.aquifer.shouldScheduleFluidUpdate();
            } finally {
                for (int i = 0; i < this.targets.length; i++) {
                    this.targets[i].evteTec$setValue(this.saved[i]);
                }
            }

            InterpSkip.BLOCKS_COMPARED.increment();
            // A mismatch shows that the block or the flag depends on at least one target value at
            // this position.
            if (poisoned != answer || poisonedFlag != flag) {
                InterpSkip.mismatch(poisoned + " against " + answer + ", update flag " + poisonedFlag + " against " + flag + " at " + context.blockX() + " " + context.blockY() + " " + context.blockZ());
            }

            return answer;
        }
    }

    public static final class VeinOnlyRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;
        private NoiseChunk.BlockStateFiller vein;
        private boolean first = true;

        public VeinOnlyRule(Aquifer aquifer, NoiseChunk.BlockStateFiller vein) {
            this.aquifer = aquifer;
            this.vein = vein;
        }

        public VeinOnlyRule reset(NoiseChunk.BlockStateFiller vein) {
            this.vein = vein;
            this.first = true;
            return this;
        }

        public BlockState calculate(DensityFunction.FunctionContext context) {
            // Same one-shot pattern as ConstRule, with density 1.0. After that, every call goes to
            // vein, which must be non-null because it is called without a check.
            if (this.first) {
                this.first = false;
                this.aquifer.computeSubstance(context, 1.0);
            }
            return this.vein.calculate(context);
        }
    }

    public static final class NoodleRule implements NoiseChunk.BlockStateFiller {
        private final Aquifer aquifer;
        private final NoiseChunk.BlockStateFiller vein;
        private final NoiseInterpolatorCornersAccessor toggle;
        private final NoiseInterpolatorCornersAccessor thick;
        private final NoiseInterpolatorCornersAccessor ridgeA;
        private final NoiseInterpolatorCornersAccessor ridgeB;
        private final double min;
        private final double max;
        private final double scale;

        public NoodleRule(Aquifer aquifer, NoiseChunk.BlockStateFiller vein, NoiseInterpolatorCornersAccessor toggle, NoiseInterpolatorCornersAccessor thick, NoiseInterpolatorCornersAccessor ridgeA, NoiseInterpolatorCornersAccessor ridgeB, double min, double max, double scale) {
            this.aquifer = aquifer;
            this.vein = vein;
            this.toggle = toggle;
            this.thick = thick;
            this.ridgeA = ridgeA;
            this.ridgeB = ridgeB;
            this.min = min;
            this.max = max;
            this.scale = scale;
        }

        public BlockState calculate(DensityFunction.FunctionContext context) {
            double t = this.toggle.evteTec$value();
            double density = 1.0;
            // The negations make a NaN toggle count as outside [min, max), so it takes the
            // computed density. With min 0 and max 1, t = 0.5 keeps 1.0 and t = 1.0 computes it.
            if (!(t >= this.min) || !(t < this.max)) {
                double v = this.thick.evteTec$value() + this.scale * Math.max(Math.abs(this.ridgeA.evteTec$value()), Math.abs(this.ridgeB.evteTec$value()));
                // Positive values clamp to 1.0. thick -0.2, scale 1.5 and ridges 0.1 and -0.05
                // give v = -0.2 + 1.5 * 0.1 = -0.05, which is used as is.
                density = v > 0.0 ? 1.0 : v;
            }
            BlockState state = this.aquifer.computeSubstance(context, density);
            // A null aquifer result falls back to the vein filler when one exists; without a vein,
            // the null goes back to the caller.
            return state == null && this.vein != null ? this.vein.calculate(context) : state;
        }
    }
}
