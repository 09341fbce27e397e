/*
 * Checks PersistentPrefs against real files under the app's files directory. A commit writes a
 * file that a new instance loads back with every type intact, and values in old SharedPreferences
 * of the same name are imported on first use. Booleans come back as the number 1 through the int
 * and long getters.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void commitWritesAFileThatLoadsBack() throws Exception {
        PersistentPrefs prefs = PersistentPrefs.getInstance("w", ctx);
        prefs.edit().putString("name", "x").putLong("big", 1L << 40).putBoolean("on", true).commit();
        // The commit's write is waited for in two steps: idling the main looper for 100 ms runs
        // posted work, then the loop polls up to 250 × 20 ms for the file to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        File file = new File(ctx.getFilesDir(), "ab/w.dat");
        for (int i = 0; i < 250 && !file.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(file.exists());
        // A copy under another name is a fresh instance that reads the file.
        Files.copy(file.toPath(), new File(ctx.getFilesDir(), "ab/r.dat").toPath());
        PersistentPrefs loaded = PersistentPrefs.getInstance("r", ctx);
        assertEquals("x", loaded.getString("name", null));
        // 1L << 40 is 1099511627776, above the int range, so a value cut to 32 bits would fail
        // here.
        assertEquals(1L << 40, loaded.getLong("big", 0));
        assertEquals(1, loaded.getInt("on", 0));
    }

    @Test
    public void oldSharedPreferencesAreImportedOnce() {
        ctx.getSharedPreferences("old", Context.MODE_PRIVATE).edit()
                .putString("s", "v").putInt("i", 3).putBoolean("b", true).commit();
        PersistentPrefs prefs = PersistentPrefs.getInstance("old", ctx);
        assertEquals("v", prefs.getString("s", null));
        assertEquals(3, prefs.getInt("i", 0));
        assertEquals(1, prefs.getLong("b", 0));
    }
}
