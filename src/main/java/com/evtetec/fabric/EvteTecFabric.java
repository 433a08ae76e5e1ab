/*
 * Fabric entry point: when the loader initializes the mod, the shared setup runs with the Fabric
 * loader value.
 */
package com.evtetec.fabric;

import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.Platform;

import net.fabricmc.api.ModInitializer;

public class EvteTecFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        EvteTecOptimization.init(Platform.Loader.FABRIC);
    }
}
