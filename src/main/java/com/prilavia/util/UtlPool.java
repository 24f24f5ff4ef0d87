package com.prilavia.util;

/**
 * A pool of reusable objects.
 * <p>
 * {@link #get(Object)} hands out an item that {@link #put(Object)} gave back, or a new one made by
 * the pool's {@link Factory} when none is free. A new item is bound to the pool through
 * {@link Item#setPool(UtlPool)} before it is handed out, and an item given back is reset through
 * {@link Item#init()} at once, so a free item holds nothing of its last use. Once the pool is
 * closed, {@link #put(Object)} throws {@link IllegalStateException}.
 * <p>
 * A threaded pool may be used from several threads at once. An unthreaded pool does no locking,
 * so its callers must serialize their access to it.
 *
 * @param <T> The type of the pooled items.
 */
public final class UtlPool<T extends UtlPool.Item<T>> {
    /**
     * An object that can be held in a pool.
     *
     * @param <T> The item type itself.
     */
    public interface Item<T extends Item<T>> {
        /**
         * Resets the item. The pool calls this when the item is given back.
         *
         * @return The item.
         */
        public T init();

        /**
         * Binds the item to the pool that created it. The pool calls this once, on a new item.
         *
         * @param pool The pool.
         * @return The item.
         */
        public T setPool(UtlPool<T> pool);
    }

    /**
     * Creates the items of a pool.
     *
     * @param <T> The item type.
     */
    public interface Factory<T> {
        /**
         * Creates an item. The pool calls this only when it has no free item.
         *
         * @param param The parameter given to {@link UtlPool#get(Object)}.
         * @return The new item.
         */
        public T createItem(Object param);

        /**
         * Creates an array of items.
         *
         * @param size The array length.
         * @return The new array.
         */
        public T[] createItemArray(int size);
    }

    /**
     * Pool creation parameters.
     */
    public static final class Params {
        private boolean threaded = true;
        private boolean preallocate = false;
        private int initialCapacity = 16;

        private Params() {}

        /**
         * Creates the default parameters: threaded, not preallocated, initial capacity 16.
         *
         * @return The new parameters.
         */
        public static Params create() {
            return new Params();
        }

        /**
         * Sets whether the pool may be used from several threads at once.
         *
         * @param val True for a thread-safe pool.
         * @return This.
         */
        public Params setThreaded(boolean val) {
            this.threaded = val;
            return this;
        }

        /**
         * Sets whether the pool fills itself with its initial capacity of items on creation.
         *
         * @param val True to preallocate.
         * @return This.
         */
        public Params setPreallocate(boolean val) {
            this.preallocate = val;
            return this;
        }

        /**
         * Sets the number of free items the pool can hold before it grows.
         *
         * @param val The initial capacity.
         * @return This.
         */
        public Params setInitialCapacity(int val) {
            // 0 is allowed; the pool still gets one slot.
            if (val < 0) {
                throw new IllegalArgumentException("negative initial capacity " + val);
            }
            this.initialCapacity = val;
            return this;
        }
    }

    private final String type;
    private final String name;
    private final Factory<T> factory;
    private final boolean threaded;
    /**
     * A stack of free items, with freeCount the number in use at the bottom of the array.
     */
    private T[] free;
    private int freeCount;
    /**
     * Volatile, so isClosed can read it without the lock.
     */
    private volatile boolean closed;

    private UtlPool(String type, String name, Factory<T> factory, Params params) {
        this.type = type;
        this.name = name;
        this.factory = factory;
        this.threaded = params.threaded;
        // T[] can't be created directly, hence the factory. At least 1 slot, because give doubles
        // the length when full and 0 * 2 would stay 0.
        this.free = factory.createItemArray(Math.max(1, params.initialCapacity));
        if (params.preallocate) {
            for (int i = 0; i < params.initialCapacity; i++) {
                // Preallocated items get a null param and are bound to the pool at once.
                free[freeCount++] = factory.createItem(null).setPool(this);
            }
        }
    }

    /**
     * Creates a pool.
     *
     * @param type The pool type, e.g. the kind of item pooled.
     * @param name The name of this pool instance.
     * @param factory The item factory.
     * @param params The pool parameters, or null for the defaults.
     * @return The new pool.
     */
    public static <T extends UtlPool.Item<T>> UtlPool<T> create(String type, String name, Factory<T> factory, Params params) {
        if (factory == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }
        return new UtlPool<T>(type, name, factory, params == null ? Params.create() : params);
    }

    /**
     * Returns an item: a free one, reset when it was given back, or a new one from the factory. A
     * closed pool still hands out new items, but will not take them back.
     *
     * @param param Passed to the factory when a new item is needed.
     * @return The item.
     */
    public T get(Object param) {
        T item;
        if (threaded) {
            // The lock is the pool object itself, for get, put and close alike.
            synchronized (this) {
                item = take();
            }
        }
        else {
            item = take();
        }
        // The factory runs outside the lock, so building an item doesn't hold up other threads. A
        // closed pool has no free items, so every get creates one.
        if (item == null) {
            return factory.createItem(param).setPool(this);
        }
        return item;
    }

    /**
     * Resets an item through {@link Item#init()} and gives it back to the pool for reuse.
     *
     * @param item The item.
     * @throws IllegalStateException If the pool is closed.
     */
    public void put(T item) {
        if (item == null) {
            throw new IllegalArgumentException("cannot put a null item into pool " + this);
        }
        // The reset comes before the closed check, so an item refused by a closed pool has already
        // been reset.
        item.init();
        if (threaded) {
            synchronized (this) {
                give(item);
            }
        }
        else {
            give(item);
        }
    }

    /**
     * Closes the pool and drops its free items. Items given back afterwards are refused.
     */
    public void close() {
        if (threaded) {
            synchronized (this) {
                clearFree();
            }
        }
        else {
            clearFree();
        }
    }

    /**
     * Returns whether the pool is closed.
     *
     * @return True once {@link #close()} was called.
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return type + "/" + name;
    }

    private T take() {
        if (freeCount == 0) {
            return null;
        }
        // Last in, first out. The slot is nulled so the pool keeps no reference to an item it
        // handed out.
        T item = free[--freeCount];
        free[freeCount] = null;
        return item;
    }

    private void give(T item) {
        // On a threaded pool this check runs under the lock, so no item is stored once close has
        // finished.
        if (closed) {
            throw new IllegalStateException("pool " + this + " is closed");
        }
        if (freeCount == free.length) {
            // Doubling: a full 16-slot stack grows to 32.
            T[] grown = factory.createItemArray(free.length * 2);
            System.arraycopy(free, 0, grown, 0, freeCount);
            free = grown;
        }
        free[freeCount++] = item;
    }

    private void clearFree() {
        // Set before the free items are dropped. Later gets create new items, and later puts
        // throw.
        closed = true;
        for (int i = 0; i < freeCount; i++) {
            free[i] = null;
        }
        freeCount = 0;
    }
}
