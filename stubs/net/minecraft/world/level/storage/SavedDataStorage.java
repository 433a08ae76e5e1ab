// Stand-in for the game (Minecraft): SavedDataStorage, only the members the mod uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {

    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new HashMap<>();

    private HolderLookup.Provider registries;

    private CompletableFuture<?> pendingWriteFuture = CompletableFuture.completedFuture(null);

    private boolean closed;
}
