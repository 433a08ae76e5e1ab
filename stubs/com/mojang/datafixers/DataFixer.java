// Stand-in for Mojang DataFixerUpper: DataFixer, only the members the mod uses.
package com.mojang.datafixers;

public interface DataFixer {
}
