// Stands in for the ad SDK's LazyValues (not served by any registry): values worked out on first use.
package com.appbrain.cache;

public final class LazyValues {
    private LazyValues() {
    }

    public abstract static class Value {
        public abstract Object get();
    }

    /** Computed once, on the first get. */
    public abstract static class ComputedValue extends Value {
        private boolean computed;
        private Object value;

        protected abstract Object compute();

        public final synchronized Object get() {
            if (!computed) {
                value = compute();
                computed = true;
            }
            return value;
        }
    }

    /**
     * The first get starts load and returns the value stored under cacheKey by an earlier run, or
     * defaultValue; once load delivers, get returns its result, and a String result is stored.
     */
    public abstract static class CachedAsyncValue extends Value {
        private final String cacheKey;
        private volatile Object value;
        private boolean loading;

        protected CachedAsyncValue(Object defaultValue, String cacheKey) {
            this.value = defaultValue;
            this.cacheKey = cacheKey;
        }

        protected abstract void load(Callback r);

        public final Object get() {
            synchronized (this) {
                if (loading) {
                    return value;
                }
                loading = true;
                String stored = prefs().getString(cacheKey, null);
                if (stored != null) {
                    value = stored;
                }
            }
            load(new Callback() {
                public void onResult(Object result) {
                    value = result;
                    if (result instanceof String) {
                        prefs().edit().putString(cacheKey, (String) result).apply();
                    }
                }
            });
            return value;
        }

        private static PersistentPrefs prefs() {
            return PersistentPrefs.getInstance("values", AppContext.get());
        }
    }
}
