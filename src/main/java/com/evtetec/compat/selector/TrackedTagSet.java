/*
 * A string set that mirrors its membership into EntitySelectorFastTagGuard's per-tag counts while
 * it is live. attach counts every current tag once and sets live. detach uncounts them and clears
 * live. The flag check makes a repeated attach or detach do nothing. While live, add, remove,
 * clear and iterator removal report only changes that actually happened, so each tag is counted
 * once per live set holding it.
 */
package com.evtetec.compat.selector;

import java.util.HashSet;
import java.util.Iterator;

public final class TrackedTagSet extends HashSet<String> {
    private transient volatile boolean live;

    public synchronized void attach() {
        if (!live) {
            live = true;
            for (String tag : this) {
                EntitySelectorFastTagGuard.onTagAdded(tag);
            }
        }
    }

    public synchronized void detach() {
        if (live) {
            live = false;
            for (String tag : this) {
                EntitySelectorFastTagGuard.onTagRemoved(tag);
            }
        }
    }

    @Override
    public boolean add(String tag) {
        boolean added = super.add(tag);
        // A duplicate add returns false and is not counted again.
        if (added && live) {
            EntitySelectorFastTagGuard.onTagAdded(tag);
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed && live && o instanceof String tag) {
            EntitySelectorFastTagGuard.onTagRemoved(tag);
        }
        return removed;
    }

    @Override
    public void clear() {
        // Tags are uncounted before super.clear(), because after clearing there is nothing left to
        // iterate.
        if (live) {
            for (String tag : this) {
                EntitySelectorFastTagGuard.onTagRemoved(tag);
            }
        }
        super.clear();
    }

    @Override
    public Iterator<String> iterator() {
        final Iterator<String> it = super.iterator();
        return new Iterator<>() {
            private String last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public String next() {
                last = it.next();
                return last;
            }

            @Override
            public void remove() {
                it.remove();
                if (live) {
                    // last is the element returned by the preceding next(), which is the one
                    // it.remove() just dropped.
                    EntitySelectorFastTagGuard.onTagRemoved(last);
                }
            }
        };
    }

    @Override
    public Object clone() {
        // The copy is a plain HashSet, so it neither reports to the guard nor shares this set's
        // live flag.
        return new HashSet<>(this);
    }
}
