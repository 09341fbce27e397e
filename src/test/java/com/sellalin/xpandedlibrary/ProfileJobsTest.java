package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

/** The member's own profile: view and edit it, photos, videos, audio. */
public class ProfileJobsTest extends AppJobs {

    /** The drawer's header opens the member's own profile. */
    private NavigationDrawerActivity profile(String name) throws Exception {
        NavigationDrawerActivity main = mainScreen(name);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        await(() -> main.findViewById(R.id.user_profile_about_age_text));
        return main;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The child screen finished: its result goes back to the screen that started it. */
    private void back(Activity child, Activity parent) throws Exception {
        await(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void tapCell(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** A photo taken with the camera: uploaded, listed, and the profile shows it as its main photo. */
    @Test
    public void addPhotoFromCamera() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationDrawerActivity main = profile("anna");
        await(() -> text(main, R.id.user_profile_about_age_text).equals("36"));
        click(main, R.id.user_profile_media_photo_layout);
        PhotoManagementActivity photos = next(PhotoManagementActivity.class);
        GridView grid = photos.findViewById(R.id.photo_public_gridview);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        android.widget.ListAdapter before = grid.getAdapter();
        tapCell(grid, 0);
        CameraKitActivity camera = next(CameraKitActivity.class);
        click(camera, R.id.camera_media_btn_send);
        await(() -> camera.findViewById(R.id.camera_media_btn_retake_pic).getVisibility() == View.VISIBLE);
        click(camera, R.id.camera_media_btn_send);
        back(camera, photos);
        await(() -> grid.getAdapter() != before);
        photos.finish();
        back(photos, main);
        await(() -> text(main, R.id.user_profile_media_photo_add).equals("1"));
    }

    /** Picks a birthday in the age row's date picker and waits for the server's answer. */
    private void birthday(NavigationDrawerActivity main, int year, int month, int day) throws Exception {
        click(main, R.id.user_profile_about_age_layout);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        ShadowToast.reset();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new birthday is kept and shown again; one the server refuses (over 99) leaves the age as it was. */
    @Test
    public void editBirthdayKeptThenRefused() throws Exception {
        NavigationDrawerActivity main = profile("bert");
        await(() -> text(main, R.id.user_profile_about_age_text).equals("36"));
        birthday(main, 1985, 6, 1);
        String age = "" + Period.between(LocalDate.of(1985, 6, 1), LocalDate.now()).getYears();
        await(() -> text(main, R.id.user_profile_about_age_text).equals(age));
        birthday(main, 1900, 1, 1);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        await(() -> text(main, R.id.user_profile_about_age_text).equals(age));
    }
}
