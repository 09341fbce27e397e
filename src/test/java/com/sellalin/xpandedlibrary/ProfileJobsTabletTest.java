/*
 * Runs every inherited own-profile test again on a tablet-sized screen and adds checks the tablet
 * layout offers: consent switches in Settings, a password change followed by sign-out and sign-in,
 * the profile's build choice, private videos and private photos. Each test starts from a member's
 * main screen and waits on toasts, dialogs or a new adapter, since the server answers
 * asynchronously. changePassword fills the settings dialog, and alert waits for the dialog that
 * carries the answer.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.CheckBoxPreference;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.SettingsActivity;
import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.PrivatePhotosModel;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.user_managment.media.DeleteVideoView;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementEditActivity;
import com.sellalin.playboytvchat.user_managment.media.VideoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.playboytvchat.web.WebviewActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** The own profile jobs on the tablet screen (the tablet dialect), and its profile settings in Settings. */
@Config(qualifiers = "sw600dp")
public class ProfileJobsTabletTest extends ProfileJobsTest {

    /**
     * Email offers turned on are kept (shown so after a restart); SMS offers, refused without a
     * mobile number, and showing on the map, refused before a location is known, are unticked again.
     */
    @Test
    public void consentKeptAndRefusedOneUnticked() throws Exception {
        // entry with true taps the preference, as the box is checked right after; with false,
        // after the restart, it is only looked up.
        SettingsActivity settings = settings(mainScreen("gina"));
        // Cleared so the toast awaited next can only come from this change.
        ShadowToast.reset();
        entry(settings, R.string.settings_email_notifications, true);
        await(() -> app.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        // The SMS box ticks at once on the screen and is unticked only when the server's refusal
        // arrives, hence the check before and the wait after.
        CheckBoxPreference sms = (CheckBoxPreference) entry(settings, R.string.settings_sms_notifications, true);
        assertTrue(sms.isChecked());
        await(() -> !sms.isChecked());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error)));
        CheckBoxPreference map = (CheckBoxPreference) entry(settings, R.string.show_location_map, true);
        assertTrue(map.isChecked());
        await(() -> !map.isChecked());
        // Refusing the map choice must not have ticked the SMS box again.
        assertFalse(sms.isChecked());

        // The shown screen is taken through pause, stop and destroy before newProcess, so the
        // Settings read afterwards come from a relaunch.
        shown.pause().stop().destroy();
        newProcess();
        settings = settings(launch(NavigationDrawerActivity.class));
        // Only lookups here, so the email box being ticked comes from what was kept, not from a
        // new tap.
        assertTrue(((CheckBoxPreference) entry(settings, R.string.settings_email_notifications, false)).isChecked());
        assertFalse(((CheckBoxPreference) entry(settings, R.string.settings_sms_notifications, false)).isChecked());
    }

    /**
     * Taps the change-password entry, fills the latest dialog's three fields and confirms with its
     * positive button; any answer comes later as another dialog or a toast.
     */
    private void changePassword(SettingsActivity settings, String old, String fresh, String repeat) throws Exception {
        entry(settings, R.string.change_pass, true);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.change_pass_old_pass_edittext)).setText(old);
        ((EditText) form.findViewById(R.id.change_pass_new_pass_edittext)).setText(fresh);
        ((EditText) form.findViewById(R.id.change_pass_repeat_pass_edittext)).setText(repeat);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the latest alert dialog is neither the one passed in nor a ProgressDialog, which
     * is itself an AlertDialog and so must be ruled out, then returns its message.
     */
    private String alert(AlertDialog before) throws Exception {
        // the answer's dialog, not the progress shown while the request runs
        AlertDialog alert = await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) ? ShadowAlertDialog.getLatestAlertDialog() : null);
        return shadowOf(alert).getMessage().toString();
    }

    /** Mismatched new passwords are stopped on the screen, a wrong current one by the server; then the change is kept. */
    @Test
    public void changePasswordMismatchWrongThenKept() throws Exception {
        SettingsActivity settings = settings(mainScreen("hugo"));
        changePassword(settings, "secret1", "better2", "better3");
        // The mismatch text is the app's own string, so the check happens on the screen.
        assertEquals(app.getString(R.string.passwords_missmatch_error), alert(ShadowAlertDialog.getLatestAlertDialog()));
        changePassword(settings, "wrong", "better2", "better2");
        // This message is compared verbatim, so the server's wording for a wrong current password
        // is what shows.
        assertEquals("Your current password is not right", alert(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowToast.reset();
        changePassword(settings, "secret1", "better2", "better2");
        // Only the third attempt, with the right current password and matching new ones, ends in
        // the done toast.
        await(() -> app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));

        // Sign-out asks for confirmation; after it the app passes through launcher, splash and
        // welcome screens.
        click(settings, R.id.settings_footer_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(WelcomeActivity.class);
        // Reaching the main screen with the new password shows the server kept the change.
        logIn("hugo", "better2");
        next(LauncherActivity.class);
        next(SplashActivity.class);
        next(NavigationDrawerActivity.class);
    }

    /** The tablet's about rows: a build chosen from the config's options is kept and shown when the profile opens again. */
    @Test
    public void editBuildKept() throws Exception {
        NavigationDrawerActivity main = mainScreen("ines");
        // The navigation header is the entry to the member's own profile.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        header.performClick();
        // The build row is waited for until it has a click listener, since it can exist before the
        // profile data has loaded.
        await(() -> main.findViewById(R.id.user_profile_about_build_layout) != null
                && main.findViewById(R.id.user_profile_about_build_layout).hasOnClickListeners());
        click(main, R.id.user_profile_about_build_layout);
        ShadowToast.reset();
        // The third option of the build dialog is chosen; its label is the one checked after the
        // reload.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> app.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        // Tapping the header again reloads the profile, so the text shows what the server kept.
        header.performClick();
        TextView build = main.findViewById(R.id.user_profile_about_build_text);
        await(() -> "athletic".equals(build.getText().toString()));
    }

    /**
     * The private videos: a free cell records one (the device's recorder), listed and played back; a locked cell asks a basic
     * member to upgrade; Delete with none marked does nothing, with it marked deletes it. The
     * guidelines button shows the server's guidelines page.
     */
    @Test
    @Config(shadows = Recorder.class)
    public void privateVideoRecordedThenDeletedGuidelinesShown() throws Exception {
        // Recording works only because the Recorder shadow writes a clip and its metadata on stop.
        NavigationDrawerActivity main = profile("vince");
        click(main, R.id.user_profile_media_video_layout);
        VideoManagementActivity videos = next(VideoManagementActivity.class);
        GridView grid = videos.findViewById(R.id.gridview_private_videos);
        // Five private video cells, all empty at first.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        // The screen installs a new adapter when it reloads, so a changed adapter instance marks
        // the reload.
        Object before = grid.getAdapter();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.video_pic).performClick();
        uploadVideo(videos, null);
        await(() -> grid.getAdapter() != before);
        // The grid title counts the private videos: one after the recording.
        assertEquals(app.getString(R.string.private_videos) + " (1)", ((TextView) videos.findViewById(R.id.grid_title_private)).getText().toString());

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.video_pic).performClick();
        String played = next(VideoPlaybackActivity.class).getIntent().getStringExtra("VIDEO_URL");
        try (InputStream served = new URL(played).openStream()) {
            // The served bytes must equal the clip the Recorder shadow wrote, so the recording was
            // uploaded and stored unchanged.
            assertArrayEquals(Recorder.CLIP, served.readAllBytes());
        }
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.video_pic).performClick();
        // The second cell is locked for a basic member and answers with the VIP-only dialog.
        assertEquals(app.getString(R.string.vip_members_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((ViewGroup) videos.findViewById(R.id.action_1_holder)).getChildAt(0).performClick();
        // The first button in the first action holder opens the delete screen.
        DeleteVideoView delete = next(DeleteVideoView.class);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        click(delete, R.id.delete_btn);
        // With no cell marked, Delete shows no new dialog: the latest is still the one from
        // before.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        GridView cells = delete.findViewById(R.id.gridview_private);
        // Marking the first cell's delete icon gives Delete something to confirm.
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.delete_icon).performClick();
        click(delete, R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Object listed = grid.getAdapter();
        // Handing the delete screen's result back is what makes the video screen reload.
        back(delete, videos);
        await(() -> grid.getAdapter() != listed);
        // Zero private videos after the deletion.
        assertEquals(app.getString(R.string.private_videos) + " (0)", ((TextView) videos.findViewById(R.id.grid_title_private)).getText().toString());

        click(videos, R.id.grid_btn_public);
        WebviewActivity page = next(WebviewActivity.class);
        WebView web = page.findViewById(R.id.webview);
        // The WebView loads its page after the screen opens, so the last loaded URL is awaited
        // rather than read at once.
        String url = await(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.endsWith("/help/guidelines"));
    }

    /**
     * Reads the private-photo count as the screen shows it, in parentheses, e.g. (3).
     */
    private String privateCount(PhotoManagementActivity photos) {
        return ((TextView) photos.findViewById(R.id.photo_private_management_text_photos_max_value)).getText().toString();
    }

    /**
     * The private album of a premium member: free cells' camera adds four photos (a basic member has
     * three cells), listed; the header's Delete with one marked deletes it.
     */
    @Test
    public void privatePhotoAddedThenDeleted() throws Exception {
        // The camera screen needs camera and storage permission to take a picture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        member("pia");
        // The server makes the member premium before the profile loads, which gives the album 24
        // cells.
        server.premium("pia");
        PhotoManagementActivity photos = photos(profile("pia")); // registered above: this second registration is refused
        GridView grid = photos.findViewById(R.id.photo_private_gridview);
        // 24 private cells for a premium member.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 24);
        for (int cell = 0; cell < 4; cell++) {
            Object before = grid.getAdapter();
            // Each pass taps the next free cell, so cells 0 to 3 each get a photo.
            grid.getAdapter().getView(cell, null, grid).findViewById(R.id.photo).performClick();
            CameraKitActivity camera = next(CameraKitActivity.class);
            // The first send takes the picture; the retake button showing marks the preview, and
            // the second send uploads it.
            click(camera, R.id.camera_media_btn_send);
            await(() -> camera.findViewById(R.id.camera_media_btn_retake_pic).getVisibility() == View.VISIBLE);
            click(camera, R.id.camera_media_btn_send);
            back(camera, photos);
            String count = "(" + (cell + 1) + ")";
            // After cell 0 the count reads (1), after cell 3 it reads (4); it must match together
            // with a new adapter.
            await(() -> grid.getAdapter() != before && count.equals(privateCount(photos)));
        }
        PrivatePhotosModel album = ApplicationModel.getInstance().getLoginModel().getUserModel().getPrivatePhotosModel();
        // The served URL is the album's photo path joined with the first photo's extra-large name.
        try (InputStream served = new URL(album.getPhotosPath() + album.getPhotos().get(0).getXLarge()).openStream()) {
            // A JPEG stream starts with 0xFF 0xD8, so its second byte is checked.
            assertEquals(0xd8, served.readAllBytes()[1] & 0xff); // a JPEG
        }

        ((ViewGroup) photos.findViewById(R.id.action_2_holder)).getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's delete entry is chosen through its click listener, as a tap on the menu
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        PhotoManagementEditActivity delete = next(PhotoManagementEditActivity.class);
        GridView cells = delete.findViewById(R.id.photo_private_gridview);
        await(() -> cells.getAdapter() != null && cells.getAdapter().getCount() > 0);
        // The first private photo is marked for deletion before Delete and its confirmation.
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.edit_pic_btn).performClick();
        click(delete, R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(delete, photos);
        // Four photos less the one deleted leaves (3).
        await(() -> "(3)".equals(privateCount(photos)));
    }
}
