package com.evtetec.opt;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

/**
 * Helpers for tracked entities: section-pos reuse, which returns the cached {@link SectionPos}
 * instance when an entity's section is unchanged.
 */
public final class TrackedEntityPacer {
    private TrackedEntityPacer() {}

    /**
     * Returns {@code last} if it already is the section of the entity, otherwise a new
     * {@link SectionPos}.
     */
    public static SectionPos reuseOrCreateSectionPos(final Entity entity, final SectionPos last) {
        // Without a previous position there is nothing to compare, so a new one is built.
        if (last != null) {
            final int sx = SectionPos.blockToSectionCoord(entity.getBlockX());
            final int sy = SectionPos.blockToSectionCoord(entity.getBlockY());
            final int sz = SectionPos.blockToSectionCoord(entity.getBlockZ());
            // Equal section coordinates: the same instance is returned to avoid allocating.
            if (last.x() == sx && last.y() == sy && last.z() == sz) {
                OmgOpt.SECTION_POS_REUSED.incrementAndGet();
                return last;
            }
            return SectionPos.of(sx, sy, sz);
        }
        return SectionPos.of(entity);
    }
}
