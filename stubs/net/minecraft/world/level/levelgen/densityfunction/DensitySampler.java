// Stand-in for the game (Minecraft): DensitySampler (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ);

    void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume);

    /** A sampler with the context it samples in. */
    record Bound(DensitySampler sampler, SamplerContext context) {
        public float sampleValue(int blockX, int blockY, int blockZ) {
            return sampler.sampleValue(context, blockX, blockY, blockZ);
        }

        public void sampleVolume(DensityBuffer output, DensityVolume volume) {
            sampler.sampleVolume(context, output, volume);
        }

        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            ScopedDensityBuffer buffer = context.acquireBuffer(volume);
            sampler.sampleVolume(context, buffer, volume);
            return buffer;
        }
    }
}
