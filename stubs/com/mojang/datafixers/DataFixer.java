// Stand-in for DataFixerUpper (com.mojang.datafixers): DataFixer, only the members the mod uses.
package com.mojang.datafixers;

public interface DataFixer {
}
