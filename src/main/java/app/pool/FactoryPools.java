/*
 * Builds android.util.Pools pools that make a new object when empty and reset objects as they come
 * back. FactoryPool wraps a SynchronizedPool with a Factory and a Resetter: acquire returns a
 * pooled instance or a fresh one, and release resets it and offers it back to the pool. For
 * Poolable objects it also keeps the StateVerifier flag current, clearing it on acquire and
 * setting it on release, so throwIfReleased can catch use after release.
 */
package app.pool;

import android.util.Log;

import android.util.Pools.Pool;
import android.util.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * Shared resetter for Poolable pools, whose objects are returned without clearing.
     */
    private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    /**
     * size caps how many released objects are kept, not how many can be acquired; once the pool is
     * empty the factory makes more.
     */
    public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
        return withNoOpResetter(new SynchronizedPool<>(size), factory);
    }

    public static <T> Pool<List<T>> createDefaultListPool() {
        // Keeps at most 20 released lists.
        return createListPool(20);
    }

    public static <T> Pool<List<T>> createListPool(int size) {
        return newFactoryPool(new SynchronizedPool<>(size), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                // Clearing on release makes every list handed out by acquire start empty.
                list.clear();
            }
        });
    }

    private static <T extends Poolable> Pool<T> withNoOpResetter(Pool<T> pool, Factory<T> factory) {
        return newFactoryPool(pool, factory, getNoOpResetter());
    }

    private static <T> Pool<T> newFactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    private static <T> Resetter<T> getNoOpResetter() {
        // The unchecked cast works for any T because reset never reads its argument.
        return (Resetter<T>) NOOP_RESETTER;
    }

    private static final class FactoryPool<T> implements Pool<T> {
        private final Factory<T> factory;
        private final Pool<T> pool;
        private final Resetter<T> resetter;

        FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T acquire = this.pool.acquire();
            // An empty pool returns null, so a new object is created instead.
            if (acquire == null) {
                acquire = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    // the message is built but never written out
                    String className = String.valueOf(acquire.getClass());
                    StringBuilder sb = new StringBuilder(className.length() + 27);
                    sb.append("Created new ");
                    sb.append(className);
                }
            }
            // Marked as in use before it is handed out, whether it came from the pool or the
            // factory.
            if (acquire instanceof Poolable) {
                ((Poolable) acquire).getStateVerifier().setReleased(false);
            }
            return acquire;
        }

        @Override
        public boolean release(T t) {
            // The flag and the reset are applied before pool.release, so they take effect even
            // when a full pool refuses the object and release returns false.
            if (t instanceof Poolable) {
                ((Poolable) t).getStateVerifier().setReleased(true);
            }
            this.resetter.reset(t);
            return this.pool.release(t);
        }
    }
}
