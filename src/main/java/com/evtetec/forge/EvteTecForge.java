/*
 * Forge entry point: constructing the mod object runs the shared setup, passing the Forge loader
 * value.
 */
package com.evtetec.forge;

import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.Platform;

import net.minecraftforge.fml.common.Mod;

@Mod("structure_omg_optimization")
public class EvteTecForge {

    public EvteTecForge() {
        EvteTecOptimization.init(Platform.Loader.FORGE);
    }
}
