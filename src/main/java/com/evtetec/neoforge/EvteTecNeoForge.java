/*
 * NeoForge entry point for mod structure_omg_optimization; its constructor runs the shared startup
 * tagged as NEOFORGE.
 */
package com.evtetec.neoforge;

import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.Platform;

import net.neoforged.fml.common.Mod;

@Mod("structure_omg_optimization")
public class EvteTecNeoForge {

    public EvteTecNeoForge() {
        EvteTecOptimization.init(Platform.Loader.NEOFORGE);
    }
}
