/*
 * Runs one BackgroundTask under Robolectric and checks three things: its work runs off the main
 * thread, its result is delivered on the main looper's thread, and a second execute is refused
 * with IllegalStateException.
 */
package com.appbrain.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void resultReachesTheMainThreadAndATaskRunsOnce() throws Exception {
        // The arrays let the anonymous task record the work thread, the delivery thread and the
        // result for the assertions below.
        final Thread[] threads = new Thread[2];
        final Object[] result = new Object[1];
        BackgroundTask task = new BackgroundTask() {
            protected Object doInBackground2() {
                threads[0] = Thread.currentThread();
                return "done";
            }

            protected void onPostExecute(Object r) {
                threads[1] = Thread.currentThread();
                result[0] = r;
            }
        };
        task.execute();
        // Polls for at most 250 × 20 ms, about 5 seconds. Idling the main looper each round runs
        // whatever the task posted there, such as onPostExecute.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("done", result[0]);
        assertEquals(Looper.getMainLooper().getThread(), threads[1]);
        assertNotEquals(threads[1], threads[0]);
        try {
            task.execute();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
