// Stand-in for the game (Minecraft): StringTemplate, only the members the mod uses.
package net.minecraft.commands.functions;

import java.util.List;

/** Text with $(name) holes, filled in order. */
public record StringTemplate(List<String> segments, List<String> variables) {
    public String substitute(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < variables.size(); i++) sb.append(segments.get(i)).append(values.get(i));
        if (segments.size() > variables.size()) sb.append(segments.get(segments.size() - 1));
        return sb.toString();
    }
}
