// Stand-in for the game (Minecraft): PalettedContainerRO, only the members the mod uses.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    PackedData<T> pack(PalettedContainer.Strategy strategy);

    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {
    }
}
