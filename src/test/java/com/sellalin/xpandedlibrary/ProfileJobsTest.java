/*
 * Drives the member's own profile through the drawer header: photos added by camera or gallery,
 * made main and deleted, birthday and direct-number edits, and audio and video uploads played back
 * from the URLs the server returns. Shared helpers chain the screens: profile opens the profile,
 * photos and uploadVideo open child screens, and back waits for a child to finish and hands its
 * result to the parent so the parent reloads. AudioPicker, decodable and the Recorder shadow stand
 * in for a device's provider, decoder and recorder. Many reloads are detected by waiting for a new
 * adapter instance.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.media_viewer.AudioPlayerActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadAudioView;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.PhotoManagementEditActivity;
import com.sellalin.playboytvchat.user_managment.media.VideoManagementActivity;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.stubserver.BrowseArea;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;

/** The member's own profile: view and edit it, photos, videos, audio. */
public class ProfileJobsTest extends AppJobs {

    /** The drawer's header opens the member's own profile. */
    protected NavigationDrawerActivity profile(String name) throws Exception {
        // Opening the profile needs a main screen first; its header is then tapped.
        NavigationDrawerActivity main = mainScreen(name);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // The photo row exists before it is wired, so the wait is for its click listener, which
        // marks the profile as loaded.
        await(() -> main.findViewById(R.id.user_profile_media_photo_layout) != null
                && main.findViewById(R.id.user_profile_media_photo_layout).hasOnClickListeners());
        return main;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The child screen finished: its result goes back to the screen that started it. */
    protected void back(Activity child, Activity parent) throws Exception {
        // The parent gets nothing until the child calls finish.
        await(child::isFinishing);
        // The child's own intent is passed as the request, so the parent's result callback sees
        // the same request it started and the child's result code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void tapCell(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The photo screen opened from the profile's photo row. */
    protected PhotoManagementActivity photos(NavigationDrawerActivity main) throws Exception {
        // The photo row opens the photo screen, which is waited for and returned once its public
        // grid has cells.
        click(main, R.id.user_profile_media_photo_layout);
        PhotoManagementActivity photos = next(PhotoManagementActivity.class);
        GridView grid = photos.findViewById(R.id.photo_public_gridview);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return photos;
    }

    /** An empty cell, then the camera's shutter (or its album with this file) and send; the grid is loaded again. */
    private void addPhoto(PhotoManagementActivity photos, int cell, File picked) throws Exception {
        GridView grid = photos.findViewById(R.id.photo_public_gridview);
        // Kept to detect the reload: the screen installs a new adapter after the upload.
        ListAdapter before = grid.getAdapter();
        // A fresh cell view is built and clicked with its position as both position and id.
        grid.performItemClick(before.getView(cell, null, grid), cell, cell);
        CameraKitActivity camera = next(CameraKitActivity.class);
        if (picked == null) {
            // With no file the first send takes the picture with the camera.
            click(camera, R.id.camera_media_btn_send);
        } else {
            click(camera, R.id.camera_media_btn_device_album);
            Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
            // First a content URI that resolves to no file: the screen must refuse it with the
            // corrupt-image toast.
            shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none/1")));
            assertEquals(app.getString(R.string.corrupt_image), ShadowToast.getTextOfLatestToast());
            // Then the real file's URI, which the camera screen accepts as the picture.
            shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        // The retake button showing marks the preview state, where send uploads.
        await(() -> camera.findViewById(R.id.camera_media_btn_retake_pic).getVisibility() == View.VISIBLE);
        click(camera, R.id.camera_media_btn_send);
        back(camera, photos);
        // The grid counts as reloaded once its adapter is replaced.
        await(() -> grid.getAdapter() != before);
    }

    /** A photo from the camera and one from the gallery: uploaded, listed, and counted on the profile. */
    @Test
    public void addPhotosFromCameraAndGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationDrawerActivity main = profile("anna");
        PhotoManagementActivity photos = photos(main);
        addPhoto(photos, 0, null);
        File picked = new File(app.getExternalFilesDir(null), "holiday.jpg");
        // A 300 by 200 blue image saved as JPEG at quality 90 stands for a gallery photo.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        addPhoto(photos, 1, picked);
        // One camera photo and one gallery photo make two in the member's photos model.
        assertEquals(2, ApplicationModel.getInstance().getMyUserPhotosModel().getPhotos().size());
        photos.finish();
        back(photos, main);
        // The profile's photo row shows the count once the photo screen's result is handed back.
        await(() -> text(main, R.id.user_profile_media_photo_add).equals("2"));
    }

    /** The header's edit menu: the second photo made the main one, then the first deleted. */
    @Test
    public void photoSetAsMainThenDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NavigationDrawerActivity main = profile("dora");
        PhotoManagementActivity photos = photos(main);
        addPhoto(photos, 0, null);
        addPhoto(photos, 1, null);
        // The second photo's id is kept to compare with the main photo after the change.
        long second = ApplicationModel.getInstance().getMyUserPhotosModel().getPhotos().get(1).getPhotoId();

        edit(photos, R.id.menu_set_fav, 1);
        assertEquals(second, (long) ApplicationModel.getInstance().getMyUserPhotosModel().getMainPhoto().getPhotoId());

        // Cell 1 is deleted next; the menu entry here only opens the screen, and confirmation is
        // done below.
        PhotoManagementEditActivity delete = edit(photos, R.id.menu_delete, 1);
        click(delete, R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(delete, photos);
        // One of the two photos remains.
        await(() -> ApplicationModel.getInstance().getMyUserPhotosModel().getPhotos().size() == 1);
        photos.finish();
        back(photos, main);
        await(() -> text(main, R.id.user_profile_media_photo_add).equals("1"));
    }

    /** The header's edit menu entry, then the button of this cell (set as main: confirmed and done). */
    private PhotoManagementEditActivity edit(PhotoManagementActivity photos, int entry, int cell) throws Exception {
        // The grid's adapter is kept so the reload after a main-photo change can be awaited.
        GridView grid = photos.findViewById(R.id.photo_public_gridview);
        ListAdapter before = grid.getAdapter();
        ((ViewGroup) photos.findViewById(R.id.action_2_holder)).getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The entry is chosen through the menu's click listener, as a tap would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        PhotoManagementEditActivity edit = next(PhotoManagementEditActivity.class);
        GridView cells = edit.findViewById(R.id.gridview);
        // The wait needs more cells than the index, so the tapped cell exists.
        await(() -> cells.getAdapter() != null && cells.getAdapter().getCount() > cell);
        cells.getAdapter().getView(cell, null, cells).findViewById(R.id.edit_pic_btn).performClick();
        // Only the set-main entry is confirmed and finished here; for delete the caller confirms
        // and hands back the result.
        if (entry == R.id.menu_set_fav) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            back(edit, photos);
            await(() -> grid.getAdapter() != before);
        }
        return edit;
    }

    /** Picks a birthday in the age row's date picker and waits for the server's answer. */
    private void birthday(NavigationDrawerActivity main, int year, int month, int day) throws Exception {
        click(main, R.id.user_profile_about_age_layout);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month given from 1 to 12 is lowered by one: June,
        // 6, becomes 5.
        picker.updateDate(year, month - 1, day);
        // Cleared so the awaited toast is this change's.
        ShadowToast.reset();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new birthday is kept and shown again; one the server refuses (over 99) leaves the age as it was. */
    @Test
    public void editBirthdayKeptThenRefused() throws Exception {
        NavigationDrawerActivity main = profile("bert");
        // The member's age before any edit.
        await(() -> text(main, R.id.user_profile_about_age_text).equals("36"));
        birthday(main, 1985, 6, 1);
        // The expected age is the whole years since the new birthday, so it drops by one on days
        // before the anniversary.
        String age = "" + Period.between(LocalDate.of(1985, 6, 1), LocalDate.now()).getYears();
        await(() -> text(main, R.id.user_profile_about_age_text).equals(age));
        // A birthday in 1900 gives an age over 99, which the server refuses.
        birthday(main, 1900, 1, 1);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // Reopening the profile reloads it from the server; the age is still the one from the kept
        // birthday.
        await(() -> text(main, R.id.user_profile_about_age_text).equals(age));
    }

    /** Direct connect: a host's personal number on the profile, switched from voicemail to taking calls, kept and shown again. */
    @Test
    public void personalNumberTakingCalls() throws Exception {
        NavigationDrawerActivity main = mainScreen("hal");
        // The server makes the member a host, which the profile's number rows depend on.
        server.area(BrowseArea.class).host("hal");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        header.performClick();
        String id = "" + ApplicationModel.getInstance().getLoginModel().getUserModel().getId();
        // The personal number shown is the member's id.
        await(() -> main.findViewById(R.id.user_profile_flirt_number_text) != null && text(main, R.id.user_profile_flirt_number_text).equals(id));
        // Before the change the number goes to voicemail.
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_profile_flirt_number_voicemail_text).getVisibility());
        click(main, R.id.user_profile_flirt_number_calls_layout);
        // The first option of the call-mode dialog switches the number to taking calls.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> app.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        // Reopening the header reloads the profile, so the taking-calls text shows what the server
        // kept.
        header.performClick();
        await(() -> main.findViewById(R.id.user_profile_flirt_number_taking_calls_text).getVisibility() == View.VISIBLE);
    }

    /** The audio picker's provider (the gallery app's): content://picker.audio/NAME is the file NAME. */
    public static class AudioPicker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The URI's last segment names a file in the app's external files folder.
         */
        private File file(Uri uri) { return new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment()); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // One row with the data column holding the file's path, whatever columns, filter or
            // order were asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { file(uri).getPath() });
            return cursor;
        }
        /**
         * Every URI is reported as MP4 audio.
         */
        @Override public String getType(Uri uri) { return "audio/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** An audio greeting picked from the gallery: uploaded, and the profile's audio row plays the stored file. */
    @Test
    public void audioGreetingFromGalleryPlayedBack() throws Exception {
        // Registers the provider under the picker.audio authority so content URIs of that form
        // reach it.
        Robolectric.setupContentProvider(AudioPicker.class, "picker.audio");
        byte[] greeting = "....ftypM4A hello".getBytes("UTF-8");
        // The file the provider's query points at, by name.
        Files.write(new File(app.getExternalFilesDir(null), "hello.mp4").toPath(), greeting);
        Uri picked = Uri.parse("content://picker.audio/hello.mp4");
        // Opening the picked URI through the content resolver gives the same bytes as the file.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(greeting));
        NavigationDrawerActivity main = profile("fred");
        click(main, R.id.user_profile_media_audio_layout);
        AlertDialog choice = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The second option of the audio row's dialog opens the upload screen.
        shadowOf(choice).clickOnItem(1);
        UploadAudioView upload = next(UploadAudioView.class);
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        // The picked content URI is returned as if the gallery answered the upload screen's
        // request.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The dialog shown after the pick is closed with its negative button; the screen then
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        back(upload, main);
        ImageView edit = main.findViewById(R.id.user_profile_media_audio_add);
        // The audio row's icon turns to the edit icon once the profile has a greeting.
        await(() -> shadowOf(edit.getDrawable()).getCreatedFromResId() == R.drawable.icon_edit);
        UserModel me = ApplicationModel.getInstance().getLoginModel().getUserModel();
        click(main, R.id.user_profile_media_audio_layout);
        next(AudioPlayerActivity.class);
        // The stored file's URL is the login's audio stream base joined with the greeting's path.
        String url = ApplicationModel.getInstance().getLoginModel().getAudioStream() + me.getAudio().getPath();
        try (InputStream served = new URL(url).openStream()) {
            // The served bytes must equal the picked greeting: the upload kept it unchanged.
            assertArrayEquals(greeting, served.readAllBytes());
        }
    }

    /** A video in the gallery: its bytes, and the frame and size a device's decoder would find in it. */
    protected File galleryVideo(String name, byte[] bytes) throws Exception {
        File video = new File(app.getExternalFilesDir(null), name);
        Files.write(video.toPath(), bytes);
        // Registered by path, so it still applies if the file is resized afterwards, as in the
        // size test.
        decodable(video);
        return video;
    }

    private static void decodable(File video) {
        // A 320 by 240 red frame for the decoder to return.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The duration is in milliseconds: 2000 is two seconds.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds: 1000000 is one second in.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
    }

    /** A device's recorder: on stop, the clip it recorded is in its output file. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * The bytes every stop writes to the recorder's output file, compared later with what the
         * server serves.
         */
        static final byte[] CLIP = "....ftypmp42 recorded".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first.
            super.stop();
            try {
                // The clip goes to the output path the app set on the recorder.
                Files.write(Paths.get(getOutputPath()), CLIP);
            } catch (IOException e) {
                // stop() cannot throw a checked exception, so a write failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // Registers frame, size and duration so the app can read the recording like a gallery
            // video.
            decodable(new File(getOutputPath()));
        }
    }

    /** The upload screen's surface is made (the window shown), then send records and stops. */
    private void record(CameraVideoUpload upload) {
        SurfaceView preview = upload.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each callback is told the surface exists, as when the window is shown; the app's preview
        // waits for this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Then a 480 by 640 surface in RGBA format.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // The first send starts recording and the second stops it, which writes the clip through
        // the Recorder shadow.
        click(upload, R.id.camera_media_btn_send);
        click(upload, R.id.camera_media_btn_send);
    }

    /** The upload screen's album button and this video picked (or, with none, a recording), its preview's send: the screen finishes with the upload done. */
    protected CameraVideoUpload uploadVideo(Activity parent, File video) throws Exception {
        // Recording needs camera, storage and audio permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // the device's back camera and its camcorder profile
        Camera.CameraInfo back = new Camera.CameraInfo();
        // One back-facing camera, id 0, for the screen to open.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A CIF profile for camera 0: duration 10, MPEG-4 file, H.264 video at 1000000 bit/s and
        // 30 frame/s at 352 by 288, AAC audio at 96000 bit/s, 44100 Hz, one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_CIF, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_CIF, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1000000, 30, 352, 288, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraVideoUpload upload = next(CameraVideoUpload.class);
        if (video == null) {
            record(upload);
        } else {
            click(upload, R.id.camera_media_btn_device_album);
            Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
            // The album request must ask for video.
            assertEquals("video/*", pick.getType());
            // The file's URI comes back as the gallery's answer.
            shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        }
        // Either way the screen shows its preview before the upload.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.camera_media_gallery_preview).getVisibility());
        // Send in the preview uploads and finishes the screen.
        click(upload, R.id.camera_media_btn_send);
        // The result goes to the parent so it reloads; the screen is returned for callers that
        // check its result.
        back(upload, parent);
        return upload;
    }

    /** The profile's video row: a video from the gallery uploaded as the main one; the profile's row then plays the stored file. */
    @Test
    public void mainVideoFromGalleryPlayedBack() throws Exception {
        byte[] bytes = "....ftypmp42 my video".getBytes("UTF-8");
        File video = galleryVideo("clip.mp4", bytes);
        NavigationDrawerActivity main = profile("vera");
        click(main, R.id.user_profile_media_video_layout);
        VideoManagementActivity videos = next(VideoManagementActivity.class);
        // The main-video edit button opens the upload screen.
        click(videos, R.id.video_main_edit_btn);
        uploadVideo(videos, video);
        videos.finish();
        // Finishing the video screen and handing back its result updates the profile's video row.
        back(videos, main);
        ImageView edit = main.findViewById(R.id.user_profile_media_video_add);
        // The video row's icon turns to the edit icon once the profile has a video.
        await(() -> shadowOf(edit.getDrawable()).getCreatedFromResId() == R.drawable.icon_edit);
        click(main, R.id.user_profile_media_video_layout);
        String url = next(VideoPlaybackActivity.class).getIntent().getStringExtra("VIDEO_URL");
        try (InputStream served = new URL(url).openStream()) {
            // The served bytes must equal the gallery file: stored unchanged.
            assertArrayEquals(bytes, served.readAllBytes());
        }
    }

    /** A gallery video over the upload limit is refused on the screen: a toast, and the screen closes. */
    @Test
    public void videoTooLargeRefused() throws Exception {
        File video = galleryVideo("long.mp4", new byte[0]);
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(video, "rw")) {
            // One byte over the limit; the content is empty but its length is what counts.
            file.setLength(CameraVideoUpload.MAX_VIDEO_BYTES + 1L);
        }
        NavigationDrawerActivity main = profile("walt");
        click(main, R.id.user_profile_media_video_layout);
        VideoManagementActivity videos = next(VideoManagementActivity.class);
        click(videos, R.id.video_main_edit_btn);
        CameraVideoUpload upload = uploadVideo(videos, video);
        // The screen refuses the file itself, with the too-large toast.
        assertEquals(app.getString(R.string.video_too_large), ShadowToast.getTextOfLatestToast());
        // The upload screen finishes as cancelled, so the parent gets no video.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }
}
