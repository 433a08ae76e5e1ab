// Stand-in for the game (Minecraft): FileToIdConverter, only the members the mod uses.
package net.minecraft.resources;

/** Maps an id to its file: {@code ns:path} to {@code ns:<prefix>/path<extension>}. */
public record FileToIdConverter(String prefix, String extension) {
    public Identifier idToFile(Identifier id) {
        return new Identifier(id.namespace(), prefix + "/" + id.path() + extension);
    }
}
