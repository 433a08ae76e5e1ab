// Stand-in for the game (Minecraft): StructureTemplate, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i getSize() {
        return size;
    }

    /** The box the template covers from {@code pos}; a quarter turn swaps its x and z extents. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        Rotation r = settings.getRotation();
        boolean quarter = r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90;
        int sx = quarter ? size.getZ() : size.getX();
        int sz = quarter ? size.getX() : size.getZ();
        // The box here always grows toward +x and +z from pos. The game turns it about the
        // settings' pivot, so it can reach the other way.
        return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + sx - 1, pos.getY() + size.getY() - 1, pos.getZ() + sz - 1);
    }

    public final List<Palette> palettes = new ArrayList<>();

    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();

    /** The stand-in reads nothing from the tag. */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
    }

    /** The position of a template block once placed with these settings (turned about the origin). */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return switch (settings.getRotation()) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case CLOCKWISE_180 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** 26.2 reaches the block through info(); 26.3 through pos() and state(). */
    public record JigsawBlockInfo(StructureBlockInfo info) {
        public BlockPos pos() { return info.pos(); }

        public BlockState state() { return info.state(); }

        public JigsawBlockInfo withInfo(StructureBlockInfo info) { return new JigsawBlockInfo(info); }

        public JigsawBlockInfo withInfo(BlockPos pos, BlockState state) {
            return new JigsawBlockInfo(new StructureBlockInfo(pos, state, info.nbt()));
        }
    }

    public static final class Palette {
        private final List<JigsawBlockInfo> jigsaws;

        public Palette(List<JigsawBlockInfo> jigsaws) { this.jigsaws = jigsaws; }

        public List<JigsawBlockInfo> jigsaws() { return jigsaws; }
    }

    public static class StructureEntityInfo {
    }
}
