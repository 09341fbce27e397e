/*
 * Checks that DiskCache returns a stored value for its key and that a lookup by a different key
 * with the same hash code finds nothing.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns the callback-style get into a blocking call: the callback completes the future, and
     * the wait gives up after 5 seconds with a TimeoutException.
     */
    private static Object get(DiskCache cache, Object key) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<Object>();
        cache.get(key, result::complete);
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void putThenGetReturnsTheValueAndAnotherKeyWithTheSameHashMisses() throws Exception {
        DiskCache cache = new DiskCache(tmp.newFolder(), 1000000, 100, 7);
        cache.put("Aa", new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, (byte[]) get(cache, "Aa"));
        // "BB" has the hashCode of "Aa", so it finds that file and must not get its value.
        assertNull(get(cache, "BB"));
    }
}
