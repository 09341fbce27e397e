package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.controller.StatusWatcher;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.registration.RegistrationActivity;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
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
        for (Class<?> type : new Class<?>[] { SettingsHolder.class, ApplicationModel.class, StatusWatcher.class }) {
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

    /**
     * Runs the main looper, with the app's worker threads, until the value is there (10 s at most);
     * a value that can't be read yet (a view the screen has not built) is not there yet.
     */
    protected <T> T await(Supplier<T> value) throws InterruptedException {
        RuntimeException notYet = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T v = value.get();
                if (v != null && !Boolean.FALSE.equals(v)) return v;
            } catch (RuntimeException e) {
                notYet = e;
            }
        }
        throw new AssertionError("the app did not get there", notYet);
    }

    /** Lets the app run for a while (2 s of its clock, 1 s of the machine's), before checking that a step did not come. */
    protected void letTheAppRun() throws InterruptedException {
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    /** Taps the main screen's drawer item. */
    protected void drawer(NavigationDrawerActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The registration form, filled as a member would (birthday as the date picker writes it). */
    protected RegistrationActivity form(String name, String birthday) throws Exception {
        click(launch(WelcomeActivity.class), R.id.welcome_btn_register);
        RegistrationActivity form = next(RegistrationActivity.class);
        type(form, R.id.username, name);
        type(form, R.id.email_address, name + "@example.com");
        type(form, R.id.password, "secret1");
        type(form, R.id.birthday, birthday);
        if (!tablet()) {
            click(form, R.id.gender_male_text);
            click(form, R.id.like_female_text);
        }
        return form;
    }

    /** A member the server knows, registered elsewhere (the encrypted e field the app posts). */
    protected void member(String name) throws Exception {
        String body = "username=" + name + "&password=secret1&device_id=d1&country_iso2=GB&email=" + name
                + "@example.com&birthday=1990-3-7";
        String e = EncryptionUtils.encrypt(body, true, app.getString(R.string.aes_key), app.getString(R.string.aes_init_vector));
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/app/chat/en/1/other/user/register").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("e=" + URLEncoder.encode(e, "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    protected LoginActivity logIn(String name, String password) throws Exception {
        click(launch(WelcomeActivity.class), R.id.welcome_btn_login);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        return login;
    }

    /** A member logged in through the login screen, on the main screen. */
    protected NavigationDrawerActivity mainScreen(String name) throws Exception {
        return mainScreen(name, 0);
    }

    /** A member with these points (bought: a test's stand-in for the store), on the main screen. */
    protected NavigationDrawerActivity mainScreen(String name, int points) throws Exception {
        member(name);
        server.givePoints(name, points);
        logIn(name, "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        return next(NavigationDrawerActivity.class);
    }

    protected SettingsActivity settings(NavigationDrawerActivity main) throws Exception {
        drawer(main, R.id.drawer_menu_settings);
        return next(SettingsActivity.class);
    }

    /** The Settings entry with this title, tapped with true. */
    protected Preference entry(SettingsActivity settings, int title, boolean tap) throws Exception {
        ListView list = await(() -> settings.getListView().getOnItemClickListener() != null ? settings.getListView() : null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && app.getString(title).equals(String.valueOf(((Preference) item).getTitle()))) {
                if (tap) list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return (Preference) item;
            }
        }
        throw new AssertionError("no entry " + app.getString(title));
    }


}
