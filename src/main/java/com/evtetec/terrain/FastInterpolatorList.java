package com.evtetec.terrain;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.function.Consumer;

/**
 * Read-only, array-backed {@link RandomAccess} snapshot of a list, with an index-based {@code forEach}
 * and a per-thread reusable iterator.
 *
 * <p>The cached iterator is handed out only while it is not in use on the calling thread; overlapping
 * iteration on the same thread gets a fresh iterator instead.
 */
public final class FastInterpolatorList<E> extends AbstractList<E> implements RandomAccess {

    private final E[] elements;
    private final int size;

    @SuppressWarnings("unchecked")
    public FastInterpolatorList(List<E> source) {
        this.size = source.size();
        // The array is filled once here, so later changes to source are not seen; size is fixed at
        // construction.
        this.elements = (E[]) source.toArray();
    }

    @Override
    public E get(int index) {
        return this.elements[index];
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void forEach(Consumer<? super E> action) {
        // Iterates by index up to size with no modification check, which is possible because the
        // list is read-only.
        for (int i = 0; i < size; ++i) {
            action.accept(elements[i]);
        }
    }

    private static final class FastItr<E> implements Iterator<E> {
        private E[] array;
        private int count;
        private int cursor;
        private boolean inUse; // iterator-overlap guard — fresh iterator on re-entrant use

        FastItr<E> reset(E[] array, int count) {
            this.array = array;
            this.count = count;
            this.cursor = 0;
            this.inUse = true;
            return this;
        }

        @Override
        public boolean hasNext() {
            boolean result = this.cursor < this.count;
            if (!result) {
                // Only exhaustion releases the cache slot, by installing a new cached iterator so this
                // one is never reset under its holder; an abandoned iteration leaves it marked in use,
                // and later calls on this thread get fresh iterators.
                if (THREAD_ITR.get() == this) THREAD_ITR.set(new FastItr<>());
            }
            return result;
        }

        @Override
        public E next() {
            // Calling next past the end releases the cached iterator before throwing, just as
            // exhaustion in hasNext does.
            if (this.cursor >= this.count) {
                if (THREAD_ITR.get() == this) THREAD_ITR.set(new FastItr<>());
                throw new NoSuchElementException();
            }
            return this.array[this.cursor++];
        }
    }

    /**
     * One cached iterator per thread, shared by every FastInterpolatorList on that thread, hence
     * the unchecked cast in iterator.
     */
    private static final ThreadLocal<FastItr<?>> THREAD_ITR = ThreadLocal.withInitial(FastItr::new);

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        FastItr<E> itr = (FastItr<E>) THREAD_ITR.get();
        // The cached iterator is reused only when no iteration on this thread is still open;
        // otherwise a nested loop would reset the outer cursor.
        if (!itr.inUse) return itr.reset(this.elements, this.size);
        // re-entrant (nested cursor on this thread): fresh instance
        return new FastItr<E>().reset(this.elements, this.size);
    }
}
