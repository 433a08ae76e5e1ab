// Stand-in for Roguelike Dungeons: IRoom, only the members the mod uses.
package com.greymerk.roguelike.dungeon.room;

import com.greymerk.roguelike.dungeon.layout.Exit;
import com.greymerk.roguelike.dungeon.layout.ExitType;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.boundingbox.IBounded;
import com.greymerk.roguelike.settings.ILevelSettings;
import com.greymerk.roguelike.theme.Theme;

import java.util.Optional;

import net.minecraft.util.RandomSource;

public interface IRoom {
    Coord getWorldPos();

    Cardinal getDirection();

    ExitType getExitType(Cardinal dir);

    void addExit(Exit exit);

    Theme getTheme();

    ILevelSettings getLevelSettings();

    Optional<IBounded> getBoundingBox();

    void generate(IWorldEditor editor);

    void generateExits(IWorldEditor editor, RandomSource rand);

    boolean isGenerated();

    void setGenerated(boolean generated);
}
