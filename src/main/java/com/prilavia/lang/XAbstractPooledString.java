package com.prilavia.lang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counted XString that returns to the pool of the {@link PooledStringFactory} that
 * created it when its last reference is disposed.
 * <p>
 * A string obtained from a factory holds one reference. {@link #acquire()} adds one and
 * {@link #dispose()} releases one; both may be called from any thread.
 *
 * @param <T>
 *        The concrete string type.
 */
public abstract class XAbstractPooledString<T extends XAbstractPooledString<T>> extends XString {
    /**
     * Creates pooled strings of one type and takes them back when they are disposed. It is
     * thread-safe.
     *
     * @param <T>
     *        The string type.
     */
    public static abstract class PooledStringFactory<T extends XAbstractPooledString<T>> {
        /** The strings waiting for reuse */
        private T[] free;
        /**
         * free and freeCount are guarded by the factory's monitor.
         */
        private int freeCount;

        /**
         * Constructs a factory with an empty pool.
         */
        protected PooledStringFactory() {
        }

        /**
         * Gets a string with no value, holding one reference.
         *
         * @param mutable
         *        Whether the string may be changed.
         * @return The string.
         */
        public final T create(boolean mutable) {
            T rc = take();
            rc.clear(false);
            // Mutability is set last, because take leaves the string mutable so that clear and
            // setValue work.
            rc.setMutable(mutable);
            return rc;
        }

        /**
         * Gets a string holding a copy of the value of another XString, holding one reference.
         *
         * @param src
         *        The XString to copy; null or no value gives a string with no value.
         * @param mutable
         *        Whether the string may be changed.
         * @return The string.
         */
        public final T create(XString src, boolean mutable) {
            T rc = take();
            // This relies on take having made the string mutable.
            rc.setValue(src);
            rc.setMutable(mutable);
            return rc;
        }

        /**
         * Constructs a new string of the factory's type, called when the pool is empty.
         *
         * @param mutable
         *        Whether the string may be changed.
         * @param initialCapacity
         *        The number of characters to make room for.
         * @return The new string.
         */
        protected abstract T create(boolean mutable, short initialCapacity);

        /**
         * Creates an array of the factory's type, used to hold the pool.
         *
         * @param size
         *        The array size.
         * @return The array.
         */
        protected abstract T[] newArray(int size);

        /**
         * Returns the name of the type of string made, used in messages.
         *
         * @return The type name.
         */
        protected String getTypeName() {
            return getClass().getName();
        }

        /**
         * Returns the character capacity of newly constructed strings.
         *
         * @return The capacity.
         */
        protected int getDefaultInitialCapacity() {
            return 16;
        }

        private T take() {
            T rc = null;
            // Only the pool access is locked; constructing a new string happens outside the lock.
            synchronized (this) {
                if (freeCount > 0) {
                    rc = free[--freeCount];
                    // The slot is cleared so the pool array holds only strings that are waiting
                    // for reuse.
                    free[freeCount] = null;
                }
            }
            if (rc == null) {
                // Only new strings need the factory set; pooled strings keep theirs.
                rc = create(true, (short) getDefaultInitialCapacity());
                ((XAbstractPooledString<T>) rc).factory = this;
            }
            rc.setMutable(true);
            ((XAbstractPooledString<T>) rc).refCount.set(1);
            return rc;
        }

        private void release(T s) {
            // The string is made mutable first so that strings created immutable can be cleared
            // too. This is done before the lock is taken.
            s.setMutable(true);
            s.clear(false);
            synchronized (this) {
                // The pool grows 16, 32, 64 and so on, and never shrinks; every released string is
                // kept.
                if (free == null || freeCount == free.length) {
                    T[] grown = newArray(free == null ? 16 : free.length * 2);
                    if (free != null) {
                        System.arraycopy(free, 0, grown, 0, freeCount);
                    }
                    free = grown;
                }
                free[freeCount++] = s;
            }
        }
    }

    /** The factory to return to, or null if not made by a factory */
    private PooledStringFactory<T> factory;
    private final AtomicInteger refCount = new AtomicInteger(1);

    /**
     * Constructs a string with no value, holding one reference.
     *
     * @param mutable
     *        Whether the string may be changed.
     * @param initialCapacity
     *        The number of characters to make room for.
     */
    protected XAbstractPooledString(boolean mutable, short initialCapacity) {
        super(mutable, initialCapacity);
    }

    /**
     * Adds a reference.
     *
     * @return This string.
     * @throws IllegalStateException
     *         if the string was already fully disposed.
     */
    @SuppressWarnings("unchecked")
    public final T acquire() {
        // A count of 0 or less means the string is already back in its pool or over-disposed. The
        // increment is undone before throwing.
        if (refCount.getAndIncrement() <= 0) {
            refCount.getAndDecrement();
            throw new IllegalStateException("attempt to acquire an already disposed " + typeName());
        }
        return (T) this;
    }

    /**
     * Releases a reference. The last release returns the string to its factory's pool, after which
     * it must not be used.
     *
     * @throws IllegalStateException
     *         if the string was already fully disposed.
     */
    @SuppressWarnings("unchecked")
    public final void dispose() {
        int count = refCount.decrementAndGet();
        // A negative count means a dispose after the last one. The count is restored so the string
        // stays at 0.
        if (count < 0) {
            refCount.getAndIncrement();
            throw new IllegalStateException("attempt to dispose an already disposed " + typeName());
        }
        // A string not made by a factory is not pooled at count 0.
        if (count == 0 && factory != null) {
            factory.release((T) this);
        }
    }

    private String typeName() {
        return factory != null ? factory.getTypeName() : getClass().getName();
    }
}
