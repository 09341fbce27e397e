package com.appbrain.cache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder for the cache types.
 */
public final class Caches {

    /**
     * A key-value cache.
     */
    public interface Cache {
        Object get(Object key);
        void put(Object key, Object obj);
    }

    /**
     * Cache which only holds soft references to its values, so that the garbage collector can free them. Keeps at
     * most 100 entries and evicts the least recently used one first.
     */
    public static final class SoftCache implements Cache {
        /**
         * The map is in access order, so even get changes it. Concurrent use needs outside
         * locking.
         */
        private final LinkedHashMap map;

        public SoftCache() {
            final int maxCacheSize = 100;
            // Capacity ceil(100 / 0.75) + 1 = 135 keeps 100 entries below the resize threshold.
            // The true flag makes get move an entry to the newest position.
            this.map = new LinkedHashMap((int) Math.ceil(maxCacheSize / 0.75f) + 1, 0.75f, true) {
                protected final boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > maxCacheSize;
                }
            };
        }

        public final Object get(Object key) {
            SoftReference ref;
            ref = (SoftReference) map.get(key);
            if (ref == null) {
                return null;
            }
            Object res = ref.get();
            // A reference the collector has cleared is dropped, so the slot can be reused.
            if (res == null) {
                map.remove(key);
            }
            return res;
        }

        public final void put(Object key, Object obj) {
            SoftReference ref;
            // A null value is stored as a null reference, which get reports as a miss.
            if (obj == null) {
                ref = null;
            } else {
                ref = new SoftReference(obj);
            }
            map.put(key, ref);
        }
    }
}
