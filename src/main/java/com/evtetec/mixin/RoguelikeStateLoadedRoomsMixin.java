package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.Dungeon;
import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.evtetec.opt.OmgOpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Computes the loaded-rooms query with plain loops over dungeons and their rooms, keeping
 * ungenerated rooms whose surrounding chunks are loaded.
 *
 * <p>Only active with {@code OmgOpt.roguelikeLoadedRoomsCache}; {@code require = 0, remap = false}.
 */
@Pseudo
@Mixin(
        targets = "com/greymerk/roguelike/state/RoguelikeState",
        remap = false)
public class RoguelikeStateLoadedRoomsMixin {

    /**
     * Read directly; a null list would throw here, not fall back to the original.
     */
    @Shadow
    private List<Dungeon> dungeons;

    /**
     * HEAD cancel that replaces the whole query when the gate is on.
     */
    @Inject(
            method = "getLoadedRooms(Lcom/greymerk/roguelike/editor/IWorldEditor;)Ljava/util/List;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void evteTec$loadedRooms(
            IWorldEditor editor, CallbackInfoReturnable<List<IRoom>> cir) {
        // --- gate off: do not intervene; the original method body runs ---
        if (!OmgOpt.roguelikeLoadedRoomsCache) {
            // Counts vanilla calls so the two paths can be compared.
            OmgOpt.LOADED_ROOMS_VANILLA.incrementAndGet();
            return;
        }
        // dungeons in order, then each dungeon's rooms in order; the result is read-only
        ArrayList<IRoom> rooms = new ArrayList<>();
        // Output order follows dungeon order, then room order within each dungeon.
        for (Dungeon dungeon : dungeons) {
            for (IRoom room : dungeon) { // Dungeon is Iterable<IRoom>
                // A room is kept only if it is ungenerated and its surrounding chunks are loaded;
                // generated rooms never appear.
                if (!room.isGenerated() && editor.surroundingChunksLoaded(room.getWorldPos())) {
                    rooms.add(room);
                }
            }
        }
        OmgOpt.LOADED_ROOMS_FAST.incrementAndGet();
        // Callers get a read-only view, so adding to it throws.
        cir.setReturnValue(Collections.unmodifiableList(rooms));
        cir.cancel();
    }
}
