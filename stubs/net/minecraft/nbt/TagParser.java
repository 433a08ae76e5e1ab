// Stand-in for the game (Minecraft): TagParser, reads SNBT text (compounds, lists, numbers, strings).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skip();
        if (!(t instanceof CompoundTag c) || p.i != text.length()) throw p.error("a compound and nothing after it");
        return c;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("a value");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            CompoundTag tag = new CompoundTag();
            skip();
            if (peek('}')) return tag;
            do {
                skip();
                String key = word();
                skip();
                expect(':');
                tag.put(key, value());
                skip();
            } while (peek(','));
            expect('}');
            return tag;
        }
        // Typed arrays such as [I;1,2] are rejected here, since ';' ends the first element without
        // a ','; the game reads them as byte, int and long arrays.
        if (c == '[') {
            i++;
            ListTag list = new ListTag();
            skip();
            if (peek(']')) return list;
            do {
                list.add(list.size(), value());
                skip();
            } while (peek(','));
            expect(']');
            return list;
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(word());
        String w = word();
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(n));
                case 's': return ShortTag.valueOf(Short.parseShort(n));
                case 'l': return LongTag.valueOf(Long.parseLong(n));
                case 'f': return FloatTag.valueOf(Float.parseFloat(n));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(n));
                default:
                    if (w.contains(".")) return DoubleTag.valueOf(Double.parseDouble(w));
                    return IntTag.valueOf(Integer.parseInt(w));
            }
        } catch (NumberFormatException e) {
            if (w.equals("true")) return ByteTag.valueOf((byte) 1);
            if (w.equals("false")) return ByteTag.valueOf((byte) 0);
            return StringTag.valueOf(w);
        }
    }

    private String word() throws CommandSyntaxException {
        if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char q = s.charAt(i++);
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != q) {
                if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                b.append(s.charAt(i++));
            }
            expect(q);
            return b.toString();
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) i++;
        if (start == i) throw error("a name or a value");
        return s.substring(start, i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean peek(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("'" + c + "'");
    }

    private CommandSyntaxException error(String expected) {
        return new CommandSyntaxException("SNBT: expected " + expected + " at character " + (i + 1) + " of " + s);
    }
}
