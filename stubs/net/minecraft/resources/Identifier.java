// Stand-in for the game (Minecraft): Identifier, only the members the mod uses.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public String getNamespace() { return namespace; }

    /** {@code ns:path}; an id without a namespace is in {@code minecraft}. */
    public static Identifier parse(String id) {
        // Any characters are accepted here; the game throws on characters not allowed in an id.
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() { return namespace + ":" + path; }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
}
