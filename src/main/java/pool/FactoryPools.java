/*
 * Builds object pools that create an object when the wrapped pool is empty and reset each object
 * as it is returned. A FactoryPool joins an androidx Pools.Pool with a Factory and a Resetter:
 * acquire takes a pooled object or makes a new one, and release resets it and offers it back.
 * Objects implementing Poolable have their pooled flag cleared on acquire and set on release. The
 * public creators wrap SynchronizedPool instances, whose acquire and release are synchronized.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {
    private static final Resetter noopResetter = new Resetter() {
        public void reset(Object object) {
        }
    };

    private static Pools.Pool withDefaultResetter(Pools.Pool pool, Factory factory) {
        return newPool(pool, factory, getNoopResetter());
    }

    private static Pools.Pool newPool(Pools.Pool pool, Factory factory, Resetter resetter) {
        return new FactoryPools.FactoryPool(pool, factory, resetter);
    }

    private static Resetter getNoopResetter() {
        return noopResetter;
    }

    /**
     * Pool of up to maxPoolSize factory-made objects that are returned without any reset, so a
     * released object keeps its state.
     */
    public static Pools.Pool createPool(int maxPoolSize, Factory factory) {
        return withDefaultResetter(new Pools.SynchronizedPool<Object>(maxPoolSize), factory);
    }

    public static Pools.Pool createDefaultPool() {
        return createListPool(20);
    }

    /**
     * Pool of ArrayLists that are cleared on release, so a reused list is empty when acquired;
     * createDefaultPool uses a size of 20.
     */
    public static Pools.Pool createListPool(int maxPoolSize) {
        return newPool(new Pools.SynchronizedPool<>(maxPoolSize),
                new Factory() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                new FactoryPools.Resetter<List>() {
                    public void reset(List object) {
                        clearList(object);
                    }

                    public void clearList(List list) {
                        list.clear();
                    }
                });
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T object);
    }

    public interface Poolable {
        ConverterProvider getPoolState();
    }

    private static final class FactoryPool implements Pools.Pool {
        private final Pools.Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        FactoryPool(Pools.Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        public Object acquire() {
            Object result = this.pool.acquire();
            if (result == null) {
                result = this.factory.create();
                // Level 2 is Log.VERBOSE, so a creation is logged only when verbose logging is
                // enabled for this tag.
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }

            if (result instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)result).getPoolState().setPooled(false);
            }

            return result;
        }

        public boolean release(Object instance) {
            if (instance instanceof FactoryPools.Poolable) {
                ((FactoryPools.Poolable)instance).getPoolState().setPooled(true);
            }

            // The object is reset before it is offered back; if the wrapped pool is full, release
            // returns false and the reset object is not kept.
            this.resetter.reset(instance);
            return this.pool.release(instance);
        }
    }
}
