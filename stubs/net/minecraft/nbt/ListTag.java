// Stand-in for the game (Minecraft): ListTag, only the members the mod uses.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag implements Tag, CollectionTag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    private ListTag(List<Tag> list) {
        this.list = list;
    }

    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    public Tag remove(int index) {
        return list.remove(index);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        // Only an IntTag counts here; the game also narrows other numeric tags to int.
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag i ? i.value() : fallback;
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.list.add(t.copy());
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // Java list text here, not the game's SNBT.
        return list.toString();
    }

    public boolean add(Tag tag) { return list.add(tag); }
}
