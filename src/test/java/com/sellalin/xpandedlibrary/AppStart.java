package com.sellalin.xpandedlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sellalin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, as Android does it: starts the replacement server, launches the activity the manifest
 * marks MAIN/LAUNCHER, runs the main looper, follows each activity the app opens (printing its
 * name; one that finishes hands its result back to the one below, which comes back) until the app
 * waits for the user (no new activity and no request for 3 s), then writes a PNG of the screen
 * reached, with a dialog showing over it. Not part of the test suite (no Test in its name); run it with
 * mvn -q -B test -Dtest=AppStart [-Dscreen=tablet] [-Dpng=file.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        boolean tablet = "tablet".equals(System.getProperty("screen"));
        if (tablet) {
            RuntimeEnvironment.setQualifiers("w600dp-h960dp-xhdpi");
        }
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the activities on the task, the top last, each with the intent that started it
            List<ActivityController<? extends Activity>> task = new ArrayList<>();
            List<Intent> intents = new ArrayList<>();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            long begin = System.currentTimeMillis();
            long quietSince = begin;
            while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() - begin < 120000) {
                if (next != null) {
                    System.out.println("Activity: " + next.getComponent().getClassName());
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
                    if (below != null) below.pause();
                    task.add(Robolectric.buildActivity(type, next).setup());
                    intents.add(next);
                    if (below != null) below.stop();
                    quietSince = System.currentTimeMillis();
                }
                for (int i = task.size() - 1; i >= 0; i--) {
                    Activity activity = task.get(i).get();
                    if (!activity.isFinishing()) continue;
                    boolean top = i == task.size() - 1;
                    if (top) task.get(i).pause();
                    if (top && i > 0) {
                        // the activity below comes back, with the result if it asked for one
                        ActivityController<? extends Activity> below = task.get(i - 1);
                        below.restart();
                        try {
                            shadowOf(below.get()).receiveResult(intents.get(i), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started without a request code: no result to hand back
                        }
                        below.resume();
                    }
                    if (top) task.get(i).stop();
                    task.get(i).destroy();
                    task.remove(i);
                    intents.remove(i);
                    quietSince = System.currentTimeMillis();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                if (server.idleMillis() < 100) {
                    quietSince = System.currentTimeMillis();
                }
                next = shadowOf(app).getNextStartedActivity();
                if (next == null && task.isEmpty()) break;
            }
            Activity screen = task.isEmpty() ? null : task.get(task.size() - 1).get();
            System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getName()));
            if (screen != null) {
                File png = new File(System.getProperty("png", "target/start-" + (tablet ? "tablet" : "phone") + ".png"));
                writePng(screen, png);
                System.out.println("PNG: " + png.getAbsolutePath());
            }
        } finally {
            server.stop();
        }
    }

    /** The activity's window, and a dialog showing over it, as a person sees them. */
    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
