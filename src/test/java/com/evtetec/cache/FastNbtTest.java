package com.evtetec.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class FastNbtTest {

    static byte[] gzip(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            NbtIo.write(tag, out);
        }
        return bytes.toByteArray();
    }

    @Test
    void readsTheSameTreeAsTheGame() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.put("b", ByteTag.valueOf((byte) -3));
        tag.put("s", ShortTag.valueOf((short) 300));
        tag.put("i", IntTag.valueOf(-70000));
        tag.put("l", LongTag.valueOf(1L << 40));
        tag.put("f", FloatTag.valueOf(0.5f));
        tag.put("d", DoubleTag.valueOf(-2.25));
        tag.put("text", StringTag.valueOf("pierre taillée \u0000 end"));
        tag.put("bytes", new ByteArrayTag(new byte[] {1, 2, 3}));
        tag.put("ints", new IntArrayTag(new int[] {4, 5}));
        tag.put("longs", new LongArrayTag(new long[] {6L}));
        ListTag mixed = new ListTag();
        mixed.add(0, IntTag.valueOf(1));
        mixed.add(1, StringTag.valueOf("two"));
        CompoundTag inner = new CompoundTag();
        inner.put("empty", new ListTag());
        mixed.add(2, inner);
        tag.put("mixed", mixed);
        byte[] gz = gzip(tag);

        CompoundTag game = NbtIo.readCompressed(new ByteArrayInputStream(gz), NbtAccounter.unlimitedHeap());
        CompoundTag fast = FastNbt.readCompressed(new ByteArrayInputStream(gz));
        assertEquals(game, fast);
    }

    @Test
    void bytesItCannotParseGoToTheGamesReader() throws IOException {
        long fallbacks = FastNbt.fallbackCount();
        // a list of three elements that declares no element type: FastNbt refuses it, the game's reader too
        byte[] raw = {10, 0, 0, 9, 0, 1, 'x', 0, 0, 0, 0, 3, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(raw);
        }
        assertThrows(IOException.class, () -> FastNbt.readCompressed(new ByteArrayInputStream(bytes.toByteArray())));
        assertThrows(ZipException.class, () -> FastNbt.readCompressed(new ByteArrayInputStream("plain".getBytes())));
        assertEquals(fallbacks + 2, FastNbt.fallbackCount());
    }
}
