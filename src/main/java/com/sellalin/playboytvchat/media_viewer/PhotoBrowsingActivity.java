/*
 * Shows a user's photos in a swipeable gallery, with a row of dots marking the current photo, a
 * cached avatar in the header, and buttons to save or report the photo on screen. The URL list
 * either comes in the intent or is fetched and parsed from the server; onDocumentReady then builds
 * the gallery on the UI thread. The field position is the shared cursor: swipes, D-pad keys, dot
 * highlighting, saving and reporting all read or write it. Saving uses the cached bitmap when it
 * is valid, and otherwise downloads on a background task that reports percentage progress and
 * flags failure through saveFailed.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.locale.BitmapUtils;
import com.sellalin.common.widget.SingleSwipeGallery;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.PrivatePhotosParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.PrivatePhotosModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.PhotosAdapter;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PhotoBrowsingActivity extends BaseVideoCall implements FileObjectListener {

    private boolean           isSaving = false;
    private UserModel         user;
    private DataModel         dataModel;
    private PhotosAdapter     adapter;
    private SingleSwipeGallery gallery;
    private ImageView         profilePic;
    private TextView          headerText;
    /**
     * Full URL of the user's small photo; it is both the cache key enqueued in onCreate and the
     * path that onFileCached compares against.
     */
    private String            photoPath;
    /**
     * Rounded header avatar; onDestroy recycles it.
     */
    private Bitmap            bitmap;
    private LinearLayout      dotsLayout;
    private List<ImageView>   dots;
    /**
     * Index of the photo on screen, kept within the adapter's list by the key handler and the
     * selection listener.
     */
    private int               position;
    /**
     * Save-progress dialog; it stays null until showSaveProgressDialog first runs, which is why
     * every use checks for null.
     */
    private ProgressDialog    progressDialog2;
    /**
     * Written by downloadPhoto on the background thread and read in onPostExecute on the UI
     * thread, hence volatile.
     */
    private volatile boolean  saveFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PhotoBrowsingActivity", "onCreate");

        // When relaunchIfDead reports true, the rest of setup is skipped, so none of the views or
        // fields below are initialised.
        if (relaunchIfDead()) return;
        prepareWindow();

        setContentView(R.layout.photo_browsing);

        // receive the user object we want to show private photos for
        user                             = (UserModel) getIntent().getSerializableExtra("USER");
        dataModel                        = (DataModel) getIntent().getSerializableExtra("DATA");

        gallery                          = (SingleSwipeGallery) findViewById(R.id.photo_browsing_gallery);
        profilePic                       = (ImageView) findViewById(R.id.photo_browsing_profile_pic);
        headerText                       = (TextView) findViewById(R.id.photo_browsing_header_text);
        dotsLayout                       = (LinearLayout) findViewById(R.id.dots_layout);
        ImageView saveBtn                = (ImageView) findViewById(R.id.photo_browsing_btn_save);
        final ImageView reportButton     = (ImageView) findViewById(R.id.photo_browsing_btn_report);

        // Without a user the activity simply finishes, because every handler set up below reads
        // user.
        if (user != null) {
            headerText.setText(user.getProfileName() + "\n" + getString(R.string.private_photos));

            // A caller-supplied URL list with a start index is shown at once; without one,
            // onRegistered fetches the private photo list and the gallery appears later through
            // onDocumentReady.
            ArrayList<String> photosList = getIntent().getStringArrayListExtra("EXTRAS_LIST");
            if (photosList != null) {
                position = getIntent().getIntExtra("EXTRAS_POSITION", 0);
                showGallery(photosList);

                // Disable the report button (can only report private photos at the moment)
                reportButton.setVisibility(View.GONE);
            } else {
                onRegistered();
            }

            LinearLayout backLayout = (LinearLayout) findViewById(R.id.photo_browsing_back);
            backLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });

            // The header avatar is only requested when the user has a non-empty small photo name;
            // the cache answers through onFileCached.
            if (user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0) {
                photoPath = dataModel.getPhotosPath() + "/" + user.getPhotos().getSmall();

                FileObjectCache.getInstance().enqueue(photoPath, this, true);
            }

            saveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only premium users may save, and the photo saved is the one at the current
                    // position; the size check skips saving when position lies past the list.
                    if (BaseActivity.isPremiumUser()) {
                        if (adapter != null && adapter.getPhotoUrls().size() > position) {
                            String              photoUrl   = adapter.getPhotoUrls().get(position);
                            // The uptime value becomes part of the file name as its id.
                            saveToArchive(user.getProfileName(), photoUrl, SystemClock.uptimeMillis());
                        }
                    } else {
                        // Dialog id 27 is the one onPositiveAction maps to opening the upgrade
                        // screen.
                        showDialog(27, getString(R.string.vip_members_only), getString(R.string.save_upgrade_photos), getString(R.string.upgrade), getString(R.string.no_thanks));
                    }
                }

            });

            reportButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dialog id 28 is the one onPositiveAction maps to reporting the photo at the
                    // current position.
                    showDialog(28, getString(R.string.report), getString(R.string.report_photo_title), getString(R.string.report), getString(R.string.cancel));
                }

            });
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // recycle releases the bitmap's pixel memory as the activity goes away.
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = null;

        if (adapter != null) {
            adapter.destroy();
        }
    }

    /**
     * Gives the user a fresh, empty private-photo model for the parser to fill, shows a progress
     * message, and requests "user/private_sharing/photos/" followed by the user id. The result
     * arrives through onDocumentReady or onDocumentError.
     */
    private void onRegistered() {
        user.setPrivatePhotosModel(new PrivatePhotosModel());
        showProgress(getResources().getString(R.string.downloading), false);
        DocumentController.getInstance().parseDocument(this, this, "user/private_sharing/photos/" + user.getId(), new PrivatePhotosParser(user.getPrivatePhotosModel()));
    }

    /**
     * Builds the dots before calling setSelection, so that updateSelectedDot has a dots list to
     * work on. The gallery opens at the index that came from the intent.
     */
    private void showGallery(List<String> photoUrls) {
        Log.i("PhotoBrowsingActivity", "initialiseMEView");

        if (photoUrls.size() > 0) {
            Log.e("PhotoBrowsingActivity", "URL: " + photoUrls.get(0));
            buildDots(photoUrls.size());
            adapter = new PhotosAdapter(this, photoUrls, null, false);
            gallery.setAdapter(adapter);
            gallery.setOnItemSelectedListener(onItemSelectedListener);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    Log.d("PhotoBrowsingActivity", "photo position clicked " + position);
                }
            });
            gallery.setSelection(position);
            updateSelectedDot();
        }
    }

    /**
     * Each URL is the model's photos path joined directly to the photo's XLarge name, with no
     * separator added here, unlike the header avatar URL.
     */
    private void showPrivatePhotos() {
        Log.i("PhotoBrowsingActivity", "initialiseView");

        PrivatePhotosModel  privPhotos = user.getPrivatePhotosModel();
        List<PhotosModel>   pvtPhotos  = privPhotos.getPhotos();
        List<String>        photoUrls  = new ArrayList<String>();

        for (PhotosModel privPhoto : pvtPhotos) {
            String photoUrl = privPhotos.getPhotosPath() + privPhoto.getXLarge();
            photoUrls.add(photoUrl);
        }

        if (photoUrls.size() > 0) {
            buildDots(photoUrls.size());
            adapter = new PhotosAdapter(this, photoUrls, null, false);
            gallery.setAdapter(adapter);
            gallery.setOnItemSelectedListener(onItemSelectedListener);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    Log.d("PhotoBrowsingActivity", "photo position clicked " + position);
                }
            });
            // A fetched list comes without a start index, so the gallery always opens on the first
            // photo.
            position = 0;
            gallery.setSelection(position);
            updateSelectedDot();
        }
    }

    /**
     * Keeps position in step with swipes, then refreshes the dots and the header counter; for
     * example, the third of five photos shows "3/5" after the private-photos label.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
            Log.d("PhotoBrowsingActivity", "gallery item selected " + position);
            PhotoBrowsingActivity.this.position = position;
            updateSelectedDot();
            headerText.setText(user.getProfileName() + "\n" + getString(R.string.private_photos) + " " + (PhotoBrowsingActivity.this.position + 1) + "/" + adapter.getPhotoUrls().size());

            if (adapter.getPhotoUrls().size() > position) {
                String photoUrl = adapter.getPhotoUrls().get(position);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    /**
     *  Capture key press so we're able to not loop when reaching the edges of the
     *  gallery
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("PhotoBrowsingActivity", "onKeyDown " + keyCode);

        // Back always closes the viewer, whatever the gallery state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        if (adapter != null && (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN)) {
            // LEFT and RIGHT move one photo and clamp at the ends instead of wrapping; for
            // example, RIGHT on index 4 of 5 photos gives 5, which is clamped back to 4. Both
            // return false, so the event is reported as not consumed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                Log.d("PhotoBrowsingActivity", "onKeyDown LEFT");
                position--;
                if (position < 0) {
                    // don't loop
                    position = 0;
                }
                gallery.setSelection(position);
                updateSelectedDot();
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Log.d("PhotoBrowsingActivity", "onKeyDown RIGHT");
                position++;
                if (position >= adapter.getPhotoUrls().size()) {
                    // don't loop
                    position = adapter.getPhotoUrls().size() - 1;
                }
                gallery.setSelection(position);
                updateSelectedDot();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPositiveAction(int id) {
        // Positive-button handler for the dialog ids used in onCreate.
        switch (id) {
            case 27: // upgrade dialog
                openActivity(PremiumUpgradeActivity.class, null);
                break;
            case 28: // report photo dialog
                PrivatePhotosModel  privPhotos = user.getPrivatePhotosModel();
                // The photo id comes from the private model at the current position, and falls
                // back to 0 when position lies past that list.
                long photoId = privPhotos.getPhotos().size() > position ? privPhotos.getPhotos().get(position).getPhotoId() : 0;
                reportPhoto(photoId);
                break;
        }
    }

    /**
     * Shows the cached profile picture in the header
     */
    private void loadBitmap(String photoPath) {
        // If the cached file does not decode, its cache entry is removed (through the field, which
        // equals the argument in the only caller). A decoded bitmap gets corner radius 6 before it
        // is shown.
        bitmap = FileObjectCache.getInstance().loadBitmap(photoPath);

        if (bitmap == null) {
            FileObjectCache.getInstance().removeCached(this.photoPath);
        } else {
            bitmap = BitmapUtils.roundCorners(bitmap, 6);

            profilePic.setImageBitmap(bitmap);
        }
    }

    /**
     * Makes one dot per photo, each 10 dp square with a 4 dp right margin and scaled by screen
     * density; at density 2.0 that gives 20 px dots with 8 px gaps. The old views are removed
     * first, so a rebuild does not duplicate dots. The row is hidden for one photo or none, and
     * dots is then left empty.
     */
    private void buildDots(int size) {
        dots = new ArrayList<ImageView>();

        dotsLayout.removeAllViews();

        if (size > 1) {
            dotsLayout.setVisibility(View.VISIBLE);

            float density = getResources().getDisplayMetrics().density;
            int s         = UiUtils.multiplyRounded(density, 10);
            
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(s, s);
            imageParams.gravity     = Gravity.CENTER_VERTICAL;
            imageParams.rightMargin = UiUtils.multiplyRounded(density, 4);
            
            for (int i = 0; i < size; i++) {
                ImageView dot = new ImageView(this);
                dot.setImageResource(R.drawable.dot_unselected);
                dot.setLayoutParams(imageParams);
                dotsLayout.addView(dot);
                dots.add(dot);
            }
            // Guards against a start index beyond the number of dots.
            if (position < dots.size()) {
                dots.get(position).setImageResource(R.drawable.dot_selected);
            }
        } else {
            dotsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every dot and then marks the one at position, if it exists; with an empty dots list
     * it changes nothing.
     */
    private void updateSelectedDot() {
        Log.d("PhotoBrowsingActivity", "setSelectedDot " + position);
        int size = dots.size();
        for (int i = 0; i < size; i++) {
            dots.get(i).setImageResource(R.drawable.dot_unselected);
        }
        if (size > position) {
            dots.get(position).setImageResource(R.drawable.dot_selected);
        }
    }

    @Override
    public void onFileCached(String path) {
        Log.d("PhotoBrowsingActivity", "handleFileObjectCached() " + path);
        // Only the header avatar path triggers a reload; the view work is posted to the UI thread.
        if (path.equals(photoPath)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBitmap(photoPath);
                }
            });
        }
    }

    @Override
    public void onFileError(String message, Exception ex) {}

    @Override
    public void onDocumentReady(String message) {
        Log.d("PhotoBrowsingActivity", "handleDocumentParsed() " + message);
        // The progress message is hidden first, then the gallery is built on the UI thread from
        // the model the parser filled.
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrivatePhotos();
            }
        });
    }

    @Override
    public void onDocumentError(String message, Exception ex) {
        Log.e("PhotoBrowsingActivity", "handleParseError " + message);
        ex.printStackTrace();
        hideProgressDialog();
        // Dialog id 10 has no case in onPositiveAction here, so confirming it only closes the
        // dialog.
        showDialog(10, getString(R.string.error), getString(R.string.unable_to_connect), getString(R.string.ok), null);
    }

    @Override
    public void onDownloadProgress(String message, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog2 != null) {
                    progressDialog2.setProgress(value);
                }
            }
        });
    }

    /**
     * Saves the photo in the SDCard
     */
    private void saveToArchive(final String username, final String photoUrl, final long id) {

        // With a valid cached copy, the bitmap is written synchronously under the name
        // username_photo_id_uptime.jpg and no progress dialog is shown. If the cached bitmap does
        // not decode, the method returns without any message.
        if (FileObjectCache.getInstance().isValid(photoUrl, false)) {
            Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(photoUrl);
            String name = username + "_photo_" + id + "_" + SystemClock.uptimeMillis() + ".jpg";
            if (bitmap != null) {
                if (ExternalStorageUtils.saveBitmapToSdcard(bitmap, getString(R.string.sdcard_directory_path) + "/archive/photos", name)) {
                    showToast(getString(R.string.saved_to) + " " + getString(R.string.sdcard_directory_path) + "/archive/photos", Toast.LENGTH_LONG);
                } else {
                    showToast(getString(R.string.sd_card_error), Toast.LENGTH_LONG);
                }
            }
            return;
        }

        // Without a cached copy, the photo is downloaded off the UI thread. onPostExecute then
        // dismisses the progress dialog and chooses the toast from saveFailed.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showSaveProgressDialog();
            }

            protected String doInBackground(String... args) {
                // Reset before each download so that an earlier failure does not change this
                // result.
                saveFailed = false;
                downloadPhoto(username, photoUrl, id);
                return null;
            }

            protected void onPostExecute(String dummy) {
                super.onPostExecute(dummy);

                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }

                if (saveFailed) {
                    showToast(getString(R.string.unable_to_connect), Toast.LENGTH_LONG);
                } else {
                    showToast(getString(R.string.saved_to) + " " + getString(R.string.sdcard_directory_path) + "/archive/photos", Toast.LENGTH_LONG);
                }
            }

        }.execute();
    }

    /**
     * A horizontal bar from 0 to 100, matching the whole percentages that downloadPhoto reports.
     */
    private void showSaveProgressDialog() {
        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setMessage(getString(R.string.saving_photo));
        progressDialog2.setIndeterminate(false);
        progressDialog2.setMax(100);
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog2.show();
    }

    /**
     * Reports the photo's owner to the server
     */
    private void reportPhoto(long photoId) {
        // Replaces the --username-- placeholder with the profile name, appends the photo id, and
        // posts mem_id and message to "utilities/report/user". A confirming toast appears only
        // when the result is 1.
        if (user != null) {
            String body = getString(R.string.report_photo_body);
            if (body.contains("--username--")) {
                body = body.replace("--username--", user.getProfileName());
            }
            body = body + " " + photoId;

            Log.i("PhotoBrowsingActivity" , "Message: " + body);
            List<String[]> outBody = new ArrayList<String[]>();
            outBody.add(new String[]{ "mem_id", "" + user.getId() });
            outBody.add(new String[]{ "message", body });

            try {
                ResponseTransaction req = new ResponseTransaction(this) {
                    @Override
                    protected void notifySuccess(int result) {
                        if (result == 1) {
                            Log.d("PhotoBrowsingActivity", "Success!");
                            PhotoBrowsingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoBrowsingActivity.this.showToast(PhotoBrowsingActivity.this.getString(R.string.user_reported), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                };

                req.setBaseUrl("utilities/report/user");
                req.setProgressMessage(R.string.reporting_user);
                req.setErrorDialog(R.string.error_reporting);
                req.setFormParams(outBody);
                req.setUsePost(true);
                req.start();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            showToast(getString(R.string.error_reporting), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads content found in the given url and stores it home
     */
    private void downloadPhoto(String username, String photoUrl, long id) {
        // Opens a GET request with a 15 second connect timeout and streams the body in 1 KB chunks
        // into a new file in the archive photo directory. Progress is reported only when a
        // content-length header exists, and only when the whole percentage changes; for example,
        // 3072 bytes read of 5000 gives 3072*100/5000 = 61.
        HttpURLConnection conn   = null;
        FileOutputStream fos     = null;
        File outputFile          = null;
        try {
            URL myFileUrl            = new URL(photoUrl);
            conn                     = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15 * 1000);
            conn.setDoOutput(false);

            Log.d("PhotoBrowsingActivity","connecting...");
            conn.connect();
            Log.d("PhotoBrowsingActivity","connected");

            String name         = username + "_photo_" + id + "_" + SystemClock.uptimeMillis() + ".jpg";
            String dir          = getString(R.string.sdcard_directory_path) + "/archive/photos";
            File target         = ExternalStorageUtils.getOrCreateExternalDir(dir);
            outputFile          = new File(target, name);
            fos                 = new FileOutputStream(outputFile);

            InputStream isStream    = conn.getInputStream();
            String urlList          = conn.getHeaderField("content-length");
            int length              = urlList != null ? Integer.parseInt(urlList) : -1;

            byte[] buffer           = new byte[1024];
            int bufferLength        = 0;
            int totalReaded         = 0;
            int report              = 0;

            while((bufferLength = isStream.read(buffer)) != -1 ) {
                fos.write(buffer, 0, bufferLength);
                totalReaded += bufferLength;

                if (length != -1) {
                    int value = (int) (totalReaded * 100 / length);
                    if (value != report) {
                        onDownloadProgress(photoUrl, value);
                        report = value;
                    }
                }
            }

            Log.d("PhotoBrowsingActivity","download successful");

            fos.close();
            isStream.close();

            conn.disconnect();
        } catch(IOException e) {
            Log.d("PhotoBrowsingActivity","error downloading the video");
            e.printStackTrace();
            saveFailed = true;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (outputFile != null) {
                outputFile.delete();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
