// Stand-in for the Fabric loader: the `main` entrypoint type named in fabric.mod.json.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
