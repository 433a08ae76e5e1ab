// Stand-in for the game (Minecraft): EntitySelector, only the members the mod uses.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class EntitySelector {

    private final List<Predicate<Entity>> contextFreePredicates = new ArrayList<>();

    private boolean includesEntities;

    private boolean currentEntity;

    private String playerName;

    private UUID entityUUID;

    /** The stand-in's console source may use every selector. */
    private void checkPermissions(CommandSourceStack source) {
    }
}
