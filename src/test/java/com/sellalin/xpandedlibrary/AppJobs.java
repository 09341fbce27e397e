package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * What the job tests share: the replacement server on the port base_url names, a new app process
 * per test (the singletons a process builds are dropped), and a user's hand: start the launcher,
 * click, and wait for the screen the app opens next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobs {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    /** The app's process ends: the next launch builds its singletons anew from the saved files. */
    protected static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] { SettingsHolder.class, ApplicationModel.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        newProcess();
    }

    protected boolean tablet() {
        return SettingsHolder.getInstance(app).isTablet();
    }

    /** Runs the main looper, with the app's worker threads, until the value is there (10 s at most). */
    protected <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("the app did not get there");
    }

    /** The next screen the app opens, which must be this one, created and shown. */
    protected <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // the system's own screens (a permission prompt) are passed over, unanswered
        Intent intent = await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && started.getComponent() != null ? started : null;
        });
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(type, intent).setup();
        return type.cast(shown.get());
    }

    /** The screen shown last, to close it (pause, stop, destroy) as the system does. */
    protected ActivityController<? extends Activity> shown;

    /** The launcher as the home screen starts it, with these extras (or none). */
    protected LauncherActivity launcher(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** The launcher, then the splash, followed to the screen it opens. */
    protected <T extends Activity> T launch(Class<T> reached) throws InterruptedException {
        launcher(null);
        next(SplashActivity.class);
        return next(reached);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
