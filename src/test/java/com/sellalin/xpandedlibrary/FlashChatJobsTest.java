/*
 * Covers flash chats: one member picks a photo in the gallery and sends it, both members see it in
 * their flash chat lists, and the receiver views it. composer reaches the composer screen through
 * the phone's row action, or on a tablet by starting it with a UserModel. pick hands a generated
 * JPEG back as the gallery result, and send joins the two and checks the confirmation toast.
 * switchTo signs out through Settings and back in as the other member, so one app instance shows
 * both sides in turn. Other tests cover sending with nothing chosen, a download that fails once
 * the server is stopped, and a saved login that a restarted server no longer knows.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.browse.FragmentNewUsers;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.user_managment.flashchat.FlashChatMediaUpload;
import com.sellalin.playboytvchat.user_managment.flashchat.FlashChatPhotoActivity;
import com.sellalin.stubserver.ServerState;
import com.sellalin.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Flash chats: send one from the composer, see it in both lists, view it once. */
public class FlashChatJobsTest extends AppJobs {

    /**
     * The composer from the flash action of the member's row in the New members tab. The tablet's
     * browse has no row with that action (FragmentBrowse.openFlashChat): there it opens as the row opens it.
     */
    private FlashChatMediaUpload composer(NavigationDrawerActivity main, String to) throws Exception {
        // Camera and storage are granted before the composer opens, so no permission request
        // stands in its way.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (tablet()) {
            // The tablet path builds the UserModel a row would pass, with the id the server holds
            // for that name, under the "DATA" extra.
            UserModel user = new UserModel();
            user.setId(ServerState.id(server, to));
            user.setProfileName(to);
            main.startActivity(new Intent(main, FlashChatMediaUpload.class).putExtra("DATA", user));
            return next(FlashChatMediaUpload.class);
        }
        ((ViewPager) main.findViewById(R.id.tab_pager)).setCurrentItem(2);
        // The supplier returns null until a FragmentNewUsers has a view and its list holds more
        // than one row, so the target member is expected among the loaded rows.
        ListView rows = await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof FragmentNewUsers && f.getView() != null) {
                    ListView list = f.getView().findViewById(R.id.listview);
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 1) return list;
                }
            }
            return null;
        });
        // The search by profile name has no bound, so the name must be in the list or getItem goes
        // past its end.
        int row = 0;
        while (!to.equals(((UserModel) rows.getAdapter().getItem(row)).getProfileName())) row++;
        // A row view is built through the adapter, and its flash button is clicked there, so the
        // ListView need not be laid out.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.fragment_new_row_action_flash_btn).performClick();
        return next(FlashChatMediaUpload.class);
    }

    /** A photo picked in the gallery app, handed back as a file URI. */
    private void pick(FlashChatMediaUpload composer) throws Exception {
        // A real 64x48 red JPEG at quality 90 goes into the cache directory, so the composer gets
        // decodable image data when it reads the URI.
        File photo = new File(app.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The album button must start a GET_CONTENT intent; the gallery itself is never run.
        click(composer, R.id.flashchat_media_btn_device_album);
        Intent gallery = shadowOf(composer).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The test answers for the gallery, returning RESULT_OK with the photo's file URI as the
        // data.
        shadowOf(composer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private RecyclerView flashChats(NavigationDrawerActivity main) throws Exception {
        // The supplier yields the list only once it exists and holds at least one item.
        drawer(main, R.id.drawer_menu_flashchat);
        return await(() -> {
            RecyclerView list = main.findViewById(R.id.flashchat_fragment_recycleview);
            return list != null && list.getAdapter().getItemCount() > 0 ? list : null;
        });
    }

    private String row(RecyclerView list, int position, int id) {
        // Measuring and laying the list out at 480x800 makes the RecyclerView bind its rows;
        // without layout findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** Logs out from Settings and logs in as the other member. */
    private NavigationDrawerActivity switchTo(NavigationDrawerActivity main, String name) throws Exception {
        // Sign-out runs through Settings and its confirmation, and then passes the launcher,
        // splash and welcome screens in that order.
        drawer(main, R.id.drawer_menu_settings);
        click(next(SettingsActivity.class), R.id.settings_footer_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(WelcomeActivity.class);
        // After logging in, the launcher and splash screens come again before the main screen is
        // returned.
        logIn(name, "secret1");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        return next(NavigationDrawerActivity.class);
    }

    /** The member sends a photo picked in the gallery, previewed first, to this one. */
    private void send(NavigationDrawerActivity main, String to) throws Exception {
        FlashChatMediaUpload composer = composer(main, to);
        pick(composer);
        ImageView preview = composer.findViewById(R.id.flashchat_media_gallery_preview);
        // A drawable on the preview shows the picked photo was loaded before Send is pressed.
        assertNotNull(preview.getDrawable());
        click(composer, R.id.flashchat_media_btn_send);
        // The composer finishes after sending; the toast is the confirmation text, a space and the
        // receiver's name.
        await(composer::isFinishing);
        assertEquals(app.getString(R.string.flashchat_confirmation) + " " + to, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendFromGalleryThenReceiverViewsOnce() throws Exception {
        member("bob");
        NavigationDrawerActivity main = mainScreen("anna");
        send(main, "bob");

        RecyclerView sent = flashChats(main);
        // The sender's list shows the new entry in row 0 with the sent mark.
        assertEquals("anna", row(sent, 0, R.id.flashchat_username));
        assertEquals(app.getString(R.string.sent_mark), row(sent, 0, R.id.flashchat_new_mark));

        NavigationDrawerActivity bob = switchTo(main, "bob");
        // The receiver's drawer item carries the unread count in its action view: "1" for the one
        // flash chat.
        MenuItem flash = ((NavigationView) bob.findViewById(R.id.nav_view)).getMenu().findItem(R.id.drawer_menu_flashchat);
        assertEquals("1", ((TextView) flash.getActionView()).getText().toString());
        RecyclerView received = flashChats(bob);
        assertEquals(app.getString(R.string.new_mark), row(received, 0, R.id.flashchat_new_mark));
        received.getLayoutManager().findViewByPosition(0).findViewById(R.id.flashchat_row_layout).performClick();
        FlashChatPhotoActivity viewer = next(FlashChatPhotoActivity.class);
        ImageView photo = viewer.findViewById(R.id.flashchat_view_photo);
        // The supplier returns the drawable, which is null until the photo has loaded.
        await(() -> photo.getDrawable());
        // a hold shows the photo; one the system cancels covers it again
        View blackout = viewer.findViewById(R.id.flashchat_view_blackout_screen), hold = viewer.findViewById(R.id.flashchat_view_tap_hold_layout);
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): a down event on the
        // hold area hides the blackout, and a cancel brings it back.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, blackout.getVisibility());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(View.VISIBLE, blackout.getVisibility());
        // The viewer is finished by hand and a RESULT_CANCELED is handed to the list screen for
        // the intent it started for a result; the row should then change to the viewed mark.
        viewer.finish();
        shadowOf(bob).receiveResult(shadowOf(bob).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await(() -> app.getString(R.string.viewed_mark).equals(row(received, 0, R.id.flashchat_new_mark)));
    }

    /** Send with nothing chosen takes a picture instead (the camera here gives none the screen can show). */
    @Test
    public void sendWithNothingChosenTakesAPictureAnEmptyOneIsRefused() throws Exception {
        member("bob");
        FlashChatMediaUpload composer = composer(mainScreen("anna"), "bob");
        // Send with no photo chosen opens the camera slider instead, and no toast is raised.
        click(composer, R.id.flashchat_media_btn_send);
        await(() -> composer.findViewById(R.id.flashchat_media_slider_title).getVisibility() == View.VISIBLE);
        assertNull(ShadowToast.getLatestToast());
        // The dialog shown last is kept, so the wait below can tell the new error dialog from any
        // earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(composer, R.id.flashchat_media_btn_send);
        // The supplier yields null while the latest dialog is still the old one.
        AlertDialog error = await(() -> ShadowAlertDialog.getLatestAlertDialog() == before ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.error_uploading_photo), shadowOf(error).getMessage().toString());
        // After the error the composer stays open.
        assertFalse(composer.isFinishing());
    }

    /** The photo can't be had (the server is gone): the viewer says so and shows nothing. */
    @Test
    public void failedDownloadTellsTheMember() throws Exception {
        member("bob");
        NavigationDrawerActivity main = mainScreen("anna");
        send(main, "bob");
        RecyclerView received = flashChats(switchTo(main, "bob"));
        // The server stops after the list has loaded but before the tap, so only the photo
        // download can fail.
        server.stop();
        received.getLayoutManager().findViewByPosition(0).findViewById(R.id.flashchat_row_layout).performClick();
        FlashChatPhotoActivity viewer = next(FlashChatPhotoActivity.class);
        await(() -> app.getString(R.string.error_loading_image).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ImageView) viewer.findViewById(R.id.flashchat_view_photo)).getDrawable());
        // A fresh server is started on the default port, so the shared server field again refers
        // to a running server.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    /** The server restarted: the saved token is unknown, the member (registered again) is not. */
    @Test
    public void listWithALoginTheServerForgot() throws Exception {
        NavigationDrawerActivity main = mainScreen("anna");
        // The restarted server has no members, so the member is registered again while the app
        // keeps its old saved token.
        server.stop();
        server = StubServer.start(StubServer.DEFAULT_PORT);
        member("anna");
        drawer(main, R.id.drawer_menu_flashchat);
        // On a tablet the auto-login screen runs, finishes and is answered with RESULT_OK, and the
        // empty flash chat view then shows. On a phone the app goes back through launcher, splash
        // and welcome.
        if (tablet()) {
            AutoLoginActivity auto = next(AutoLoginActivity.class);
            await(auto::isFinishing);
            shadowOf(main).receiveResult(auto.getIntent(), Activity.RESULT_OK, null);
            View empty = main.findViewById(R.id.flashchat_empty);
            await(() -> empty.getVisibility() == View.VISIBLE);
        } else {
            next(LauncherActivity.class);
            next(SplashActivity.class);
            next(WelcomeActivity.class);
        }
    }
}
