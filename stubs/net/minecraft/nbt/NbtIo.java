// Stand-in for the game (Minecraft): NbtIo, only the members the mod uses.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** Reads a gzip stream holding one unnamed-root compound (real NBT, big-endian, modified UTF-8). */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter is ignored, so no byte or nesting-depth limit applies; the game checks
        // both against it and throws past them.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("root tag must be a compound, was type " + type);
        data.readUTF();
        return (CompoundTag) readPayload(data, type);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /** Writes the compound as an unnamed root into a gzip file. */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            write(tag, out);
        }
    }

    /** Writes the compound as an unnamed root, uncompressed. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    private static Tag readPayload(DataInput in, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = length(in);
                if (elem == Tag.TAG_END && n > 0) throw new IOException("list of " + n + " elements has no element type");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag t = readPayload(in, elem);
                    // a compound holding one unnamed entry is a wrapped element of a mixed list
                    if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) t = c.get("");
                    list.add(list.size(), t);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String name = in.readUTF();
                    tag.put(name, readPayload(in, t));
                }
                return tag;
            }
            default: throw new IOException("unknown tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("negative length " + n);
        return n;
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.value());
        else if (tag instanceof ShortTag t) out.writeShort(t.value());
        else if (tag instanceof IntTag t) out.writeInt(t.value());
        else if (tag instanceof LongTag t) out.writeLong(t.value());
        else if (tag instanceof FloatTag t) out.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value());
        else if (tag instanceof StringTag t) out.writeUTF(t.value());
        else if (tag instanceof ByteArrayTag t) { out.writeInt(t.data.length); out.write(t.data); }
        else if (tag instanceof IntArrayTag t) { out.writeInt(t.data.length); for (int v : t.data) out.writeInt(v); }
        else if (tag instanceof LongArrayTag t) { out.writeInt(t.data.length); for (long v : t.data) out.writeLong(v); }
        else if (tag instanceof ListTag t) {
            byte elem = t.size() == 0 ? Tag.TAG_END : id(t.get(0));
            boolean mixed = false;
            for (int i = 0; i < t.size(); i++) mixed |= id(t.get(i)) != elem;
            out.writeByte(mixed ? Tag.TAG_COMPOUND : elem);
            out.writeInt(t.size());
            for (int i = 0; i < t.size(); i++) {
                Tag e = t.get(i);
                // Compounds are never wrapped, so a compound whose only key is "" comes back from
                // readPayload as its inner value; the game wraps such a compound again so it
                // survives the round trip.
                if (mixed && !(e instanceof CompoundTag)) {
                    CompoundTag wrap = new CompoundTag();
                    wrap.put("", e);
                    e = wrap;
                }
                writePayload(e, out);
            }
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.keySet()) {
                Tag v = t.get(key);
                out.writeByte(id(v));
                out.writeUTF(key);
                writePayload(v, out);
            }
            out.writeByte(Tag.TAG_END);
        } else throw new IOException("cannot write " + tag);
    }

    private static byte id(Tag tag) {
        if (tag instanceof ByteTag) return Tag.TAG_BYTE;
        if (tag instanceof ShortTag) return Tag.TAG_SHORT;
        if (tag instanceof IntTag) return Tag.TAG_INT;
        if (tag instanceof LongTag) return Tag.TAG_LONG;
        if (tag instanceof FloatTag) return Tag.TAG_FLOAT;
        if (tag instanceof DoubleTag) return Tag.TAG_DOUBLE;
        if (tag instanceof StringTag) return Tag.TAG_STRING;
        if (tag instanceof ByteArrayTag) return Tag.TAG_BYTE_ARRAY;
        if (tag instanceof IntArrayTag) return Tag.TAG_INT_ARRAY;
        if (tag instanceof LongArrayTag) return Tag.TAG_LONG_ARRAY;
        if (tag instanceof ListTag) return Tag.TAG_LIST;
        return Tag.TAG_COMPOUND;
    }
}
