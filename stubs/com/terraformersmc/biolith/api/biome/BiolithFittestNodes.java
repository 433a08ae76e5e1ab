// Stand-in for Biolith: BiolithFittestNodes, only the members the mod uses.
package com.terraformersmc.biolith.api.biome;

public class BiolithFittestNodes<T> {
}
