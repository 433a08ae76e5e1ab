// Stand-in for the game (Minecraft): Component, a chat text; only the members the mod uses.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    /** No language is loaded here: the text is the key, followed by its arguments. */
    static Component translatable(String key, Object... args) {
        return () -> args.length == 0 ? key : key + " " + java.util.Arrays.toString(args);
    }
}
