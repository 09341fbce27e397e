/*
 * Shows the logged-in user's main profile video and a grid of private video slots, and lets the
 * user play, upload, delete or unlock them. onCreate sets up the views and click handlers, queues
 * the main picture in FileObjectCache, and calls fetchPrivateVideos. fetchPrivateVideos has
 * DocumentController parse the user's private-videos document into the shared PrivateVideosModel.
 * When the document is ready, populatePrivateVideos builds the grid from that model, and
 * onFileCached shows the main picture once its file arrives. Upload, delete and upgrade screens
 * are opened for result with request codes 15, 39 and 13. An OK result from any of them refetches
 * the grid. Dialog 27 is the upgrade prompt, and its positive button opens the premium upgrade
 * screen.
 */
package com.sellalin.playboytvchat.user_managment.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.PrivateVideosParser;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.PrivateVideoModel;
import com.sellalin.playboytvchat.model.PrivateVideosModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.PhotoManagerAdapter;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.utils.WifiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.playboytvchat.web.WebviewActivity;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FileObjectListener so it can hear about cache events for the main picture. It also
 * passes itself as both arguments to parseDocument, and the document callbacks at the end of the
 * class answer that request.
 */
public class VideoManagementActivity extends BaseVideoCall implements FileObjectListener {

    /**
     * Both models are read from ApplicationModel in onCreate and are null until then. The click
     * handlers read loginModel again each time rather than keeping a snapshot.
     */
    private LoginModel loginModel = null;
    private UserModel userModel = null;

    private GridView        gridPrivateVideos;
    private PhotoManagerAdapter adapter;
    private TextView privateTitleView;
    private TextView publicTitleView;
    private ImageView mainPicView;
    /**
     * This is the exact URL queued in the cache. onFileCached and loadMainPic compare against it,
     * so it must be set before the cache can report back.
     */
    private String mainPicUrl;
    /**
     * This activity owns the bitmap and recycles it in onDestroy.
     */
    private Bitmap mainBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VideoManagementActivity", "OnCreate");

        // When relaunchIfDead returns true, setup stops here and every view field stays null.
        // onDestroy checks adapter and mainBitmap for null so it still works in that case.
        if(relaunchIfDead()){
            return;
        }

        prepareWindow();
        setContentView(R.layout.video_management);

        loginModel = ApplicationModel.getInstance().getLoginModel();
        userModel = loginModel.getUserModel();

        gridPrivateVideos = findViewById(R.id.gridview_private_videos);
        publicTitleView = findViewById(R.id.grid_title_public);
        privateTitleView = findViewById(R.id.grid_title_private);
        mainPicView = findViewById(R.id.video_main_pic);
        // This must run after mainPicView is found. The cache may report the picture at any time,
        // and loadMainPic then writes into that view.
        onRegistered();

        // Action button one, the edit icon, opens the delete-video screen in onActionOneClicked.
        // It appears only if private sharing or media editing is enabled.
        if(SettingsHolder.Companion.getInstance(this).isPrivateSharingEnabled() || SettingsHolder.Companion.getInstance(this).isMediaEditingEnabled()) {
            setActionButtons(R.drawable.icon_edit, -1, -1);
        } else {
            setActionButtons(-1, -1, -1);
        }

        hideView(R.id.header_ic_drawer, false);
        setHeaderTitle(getString(R.string.videos).toUpperCase());
        UiUtils.setTextViewFont(this, findViewById(R.id.header_title), Typeface.BOLD);

        WifiUtils.isWifiConnectionFast(this);


        RelativeLayout main = findViewById(R.id.video_main_layout);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a main video exists, tapping the panel plays it. Otherwise it opens the
                // camera upload screen with request code 15, just like the edit button below.
                if (loginModel.getUserModel().getVideo().hasPath()) {

                    String videoPath = loginModel.getVideoPath();
                    // The progressive VOD base replaces the login video path only when both a VOD
                    // stream and a progressive URL are present. Example: base B and video path p
                    // give B/p.
                    if (loginModel.hasVodSteam()) {
                        if (loginModel.getVodStream().hasVideoProgressive()) {
                            videoPath = loginModel.getVodStream().getVideoProgressive();
                        }
                    }

                    videoPath = videoPath + "/" + loginModel.getUserModel().getVideo().getPath();
                    videoPath = BaseActivity.getBestVideoUrlForAspect(VideoManagementActivity.this, videoPath);
                    openVideoPlayer(videoPath, "VIDEO_URL");

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("LAUNCHCAMERA", true);
                    bundle.putString("EXTRA_ANALYTICS_ACTION", "update_video");
                    bundle.putString("EXTRA_ANALYTICS_LABEL", "from_user_profile");
                    openActivityForResult(com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload.class, 15, bundle);
                }
            }
        });

        // The guidelines button gets a click handler only when private sharing is enabled. Without
        // it the button does nothing.
        if (SettingsHolder.Companion.getInstance(this).isPrivateSharingEnabled()){
            Button btnPublic = findViewById(R.id.grid_btn_public);
            btnPublic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = DocumentController.getInstance().getBaseUrl() + "help/guidelines";
                    Bundle data = new Bundle();
                    data.putString("DATA", path);
                    data.putBoolean("BOOLEAN", true);
                    openActivity(WebviewActivity.class, data);
                }
            });
        }
        Button btnPrivate = findViewById(R.id.grid_btn_private);

        // Non-premium users see the private button, and it raises upgrade dialog 27. Premium users
        // have the button hidden.
        if (!BaseActivity.isPremiumUser()){
            btnPrivate.setVisibility(View.VISIBLE);
            btnPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(27, getString(R.string.vip_members_only), getString(R.string.private_album_upgrade_videos), getString(R.string.upgrade), getString(R.string.no_thanks));
                }
            });
        } else {
            btnPrivate.setVisibility(View.GONE);
        }

        Button videoMainEditBtn = findViewById(R.id.video_main_edit_btn);
        // The label is chosen once here, based on whether a main video path exists.
        if (loginModel.getUserModel().getVideo().hasPath()) {
            videoMainEditBtn.setText(getString(R.string.edit_video));
        } else {
            videoMainEditBtn.setText(getString(R.string.upload_video));
        }
        videoMainEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("LAUNCHCAMERA", true);
                bundle.putString("EXTRA_ANALYTICS_ACTION", "update_video");
                bundle.putString("EXTRA_ANALYTICS_LABEL", "from_user_profile");
                openActivityForResult(com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload.class, 15, bundle);
            }
        });

        // The first fetch passes dirty false. Every refetch from onActivityResult passes true.
        fetchPrivateVideos(false);

        AnalyticsTracker.getInstance(getApplication(), this).trackView("video_management");
    }

    /**
     * The constant is used as the extra key for the player. Every caller here passes "VIDEO_URL".
     */
    protected void openVideoPlayer(String videoPath, String constant) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, VideoPlaybackActivity.class);
        bundle.putString(constant, videoPath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after a successful populatePrivateVideos.
        if(adapter != null) {
            adapter.releaseBitmaps();
        }

        if (mainBitmap != null){
            mainBitmap.recycle();
        }
        // Clearing the field keeps the recycled bitmap from being used or recycled a second time.
        mainBitmap = null;
    }



    @Override
    protected void onActionOneClicked() {
        AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Menu", "Delete_Video", getString(R.string.version), 0);
        openActivityForResult(DeleteVideoView.class, 39, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 10 is the id matched in onOptionsItemSelected.
        menu.add(0, 10, 0, getResources().getString(R.string.delete)).setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 10:
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Menu", "Delete_Video", getString(R.string.version), 0);
                openActivityForResult(DeleteVideoView.class, 39, null);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("VideoManagementActivity", "onKeyBack");
            // Finishing here returns whatever result was set earlier by an OK child result, or
            // none at all.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void fetchPrivateVideos(boolean dirty) {
        // The dirty flag is set on the shared login model before the request is sent.
        loginModel.setDirty(dirty);
        // The progress shown here is hidden again in onDocumentReady or onDocumentError.
        showProgress(getResources().getString(R.string.downloading),true);

        // The parser fills the same PrivateVideosModel object that populatePrivateVideos later
        // reads.
        DocumentController.getInstance().parseDocument(this, this,
                "user/private_sharing/videos/" +loginModel.getUserModel().getId(), new PrivateVideosParser(userModel.getPrivateVideosModel(), true));
    }

    @Override
    public void onResume(){
        super.onResume();
        // The adapter is null until the first document has been parsed. A premium upgrade made
        // elsewhere updates the grid's lock state here.
        if (this.adapter != null) {
            this.adapter.setUnlocked(BaseActivity.isPremiumUser());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("VideoManagementActivity", "onActivityResult " + requestCode + ", " + resultCode);
        // 13 is the upgrade result, 38 the delete photo view, 39 the delete video view and 15 the
        // upload. Only RESULT_OK refetches; cancelled results leave the grid as it is.
        // A change made there is passed on to the profile that opened this screen.
        if (resultCode == RESULT_OK) setResult(RESULT_OK);
        switch (requestCode) {
            case 13:
                if (resultCode == RESULT_OK) {
                    showToast(getString(R.string.premium_upgrade_success_message), Toast.LENGTH_LONG);
                    fetchPrivateVideos(true);
                }
                break;
            case 38:
                Log.d("VideoManagementActivity", "delete photo view");
                if (resultCode == RESULT_OK) {
                    fetchPrivateVideos(true);
                }
                break;
            case 39:
            case 15:
                if (resultCode == RESULT_OK) {
                    fetchPrivateVideos(true);
                }
                break;

        }
    }

    private void onRegistered() {
        // With a main video present, the overlay text and play icon are shown. The extra-large
        // profile photo, if any, is queued as the video's cover.
        if (loginModel.getUserModel().getVideo().hasPath()) {
            showView(R.id.video_main_bottom_text, false);
            showView(R.id.video_main_play_icon, false);

            if (userModel.getPhotos().hasXLargePhoto()) {
                // Example: photos path P and file name f give P/f.
                mainPicUrl = ApplicationModel.getInstance().getDataModel().getPhotosPath() + "/" + userModel.getPhotos().getXLarge();
                FileObjectCache.getInstance().enqueue(mainPicUrl, this, true);
            }
        } else {
            hideView(R.id.video_main_bottom_text, false);
            hideView(R.id.video_main_play_icon, false);
        }
    }

    private void populatePrivateVideos() {


        // If private sharing is off, the section is hidden and no adapter is created, so adapter
        // stays null.
        if (!SettingsHolder.Companion.getInstance(this).isPrivateSharingEnabled()){
            hideView(R.id.video_management_private_layout, false);
            return;
        }

        PrivateVideosModel model = userModel.getPrivateVideosModel();
        List<PrivateVideoModel> userPrivateVideoList = new ArrayList<>();

        // pmt is the total number of grid slots. maxVideos is the slot count a non-premium user
        // may fill.
        Integer pmt = model.getAllVipVideos();
        final Integer maxVideos = model.getMaxVideos();

        // Real videos fill the first slots and empty PrivateVideoModel placeholders fill the rest.
        // Example: pmt 5 with 2 videos gives 2 real entries plus 3 placeholders. Videos beyond pmt
        // are left out.
        for(int i=0; i<pmt; i++){
            if(model.getVideos().size()>i){
                userPrivateVideoList.add(model.getVideos().get(i));
            } else {
                userPrivateVideoList.add(new PrivateVideoModel());
            }
        }

        // This is the row count for a three-column grid, that is pmt divided by 3 and rounded up.
        // Example: pmt 5 gives 1, plus 1 for the remainder, so 2 rows.
        int rows = (pmt / 3);
        if (pmt % 3 != 0) {
            rows += 1;
        }


        // Extra-large screens double the row height from 120 to 240 density-independent units.
        int square = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        int size = 120;
        if (square == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            size = 240;
        }

        // Row height is the size scaled by display density and rounded. Example: density 2 and
        // size 120 give 240 px per row, so 2 rows make the grid 480 px tall.
        int gridHeight = (rows * (UiUtils.multiplyRounded(getResources().getDisplayMetrics().density, size)));
        gridPrivateVideos.getLayoutParams().height =  gridHeight;

        // The title counts only real videos, not empty slots, so 2 videos show "(2)" even with 5
        // slots.
        int count = model.getVideos().size();
        String sourcePath = loginModel.getPhotosPath();
        boolean unlocked = BaseActivity.isPremiumUser();
        String title = getString(R.string.private_videos);
        title += " (" + count + ")";
        privateTitleView.setText(title);


        // The handler reads the adapter field when it is clicked, not when it is built. The
        // position is checked against the adapter's list size before the list is indexed.
        ProgressListener listener = new ProgressListener() {
                @Override
                public void onItemAction(final int id, final int position) {
                    Log.i("VideoManagementActivity", "onListItemClick [Private] " + position);

                    if (adapter.getVideos().size() > position) {
                        PrivateVideoModel pm = adapter.getVideos().get(position);

                        if (pm.isVideoValid()){
                            // view
                            if(id == R.id.video_pic || id == R.id.bottom_layer) {
                                // The private progressive base and the video path are joined with
                                // no separator, unlike the main video, which inserts "/".
                                String videoPath = loginModel.getUserModel().getPrivateVideosModel().getVodStream().getVideoProgressive()
                                        + pm.getVideoPath();
                                       videoPath =  BaseActivity.getBestVideoUrlForAspect(VideoManagementActivity.this, videoPath);
                                openVideoPlayer(videoPath, "VIDEO_URL");
                            }
                        } else {

                            // Taps on an empty slot upload a new video. Premium users may fill any
                            // slot. Other users may fill only positions below maxVideos. Example:
                            // with maxVideos 2, positions 0 and 1 open the upload screen and
                            // position 2 shows upgrade dialog 27.
                            if(id == R.id.video_pic || id == R.id.bottom_layer) {
                                // add
                                Bundle data = new Bundle();
                                data.putString("DATA", "mypage/private/videos/add");
                                if (BaseActivity.isPremiumUser()){
                                    openActivityForResult(com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload.class, 15, data);
                                } else {
                                    if (position < maxVideos){
                                        openActivityForResult(com.sellalin.playboytvchat.user_managment.media.upload.CameraVideoUpload.class, 15, data);
                                    } else {
                                        showDialog(27, getString(R.string.vip_members_only), getString(R.string.private_album_upgrade_videos), getString(R.string.upgrade), getString(R.string.no_thanks));
                                    }
                                }
                            }
                        }
                    }
                }
            };

            adapter = new PhotoManagerAdapter(VideoManagementActivity.this, userPrivateVideoList, sourcePath, listener, true, unlocked);
            // Passes the same maxVideos bound that the click handler uses for non-premium uploads.
            adapter.setLockFromIndex(maxVideos);
            gridPrivateVideos.setAdapter(adapter);

    }

    private void loadMainPic(String path) {
        mainBitmap = FileObjectCache.getInstance().loadBitmap(path);

        // If decoding fails, the cache entry for mainPicUrl is dropped and the view keeps its
        // previous image.
        if (mainBitmap == null) {
            FileObjectCache.getInstance().removeCached(mainPicUrl);
        } else {
            mainPicView.setImageBitmap(mainBitmap);
        }
    }

    @Override
    protected void onPositiveAction(int dialogId) {
        // Only upgrade dialog 27 has a positive action here. The error dialog, id -1, does
        // nothing. The upgrade result returns as request code 13.
        if (dialogId == 27) {
            openActivityForResult(PremiumUpgradeActivity.class, 13, null);
        }
    }

    @Override
    public void onFileCached(final String resId) {
        Log.d("VideoManagementActivity", "handleFileObjectCached() " + resId);
        // Cache events for other URLs are ignored. The bitmap load and the view update are posted
        // to the UI thread because this callback may arrive on another thread.
        if(resId.equals(mainPicUrl)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadMainPic(mainPicUrl);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(String s, int i) {

    }

    @Override
    public void onFileError(String s, Exception e) {

    }

    @Override
    public void onDocumentReady(String resId) {
        Log.d("VideoManagementActivity", "handleDocumentParsed() " + resId);
        // The progress dialog is hidden before the grid is rebuilt, and the grid is rebuilt on the
        // UI thread because it touches views.
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populatePrivateVideos();
            }
        });

    }

    @Override
    public void onDocumentError(String resId, Exception ex) {
        // On failure the grid keeps its previous state and an OK-only error dialog, id -1, is
        // shown.
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(-1, getString(R.string.error), getString(R.string.error_connecting), getString(R.string.ok), null);
            }
        });
    }
}
