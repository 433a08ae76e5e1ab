// Stand-in for the game (Minecraft): EntitySelectorParser, only the members the mod uses.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import com.mojang.brigadier.StringReader;
import net.minecraft.world.entity.Entity;

public class EntitySelectorParser {

    private final List<Predicate<Entity>> predicates = new ArrayList<>();

    private StringReader reader;

    private int startPosition;
}
