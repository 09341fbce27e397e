/*
 * Lets the signed-in user mark private videos in a grid and delete them with one server request.
 * setupGrid wraps each video id in a PhotosModel so the shared delete adapter can show it. The
 * grid listener toggles a video's mark and shows or hides the bottom bar, or plays the video when
 * its picture is tapped. The delete button asks for confirmation through dialog request 26.
 * onPositiveAction then calls onRegistered, which sends the ids and closes the screen with an OK
 * result when the server answers with code 1.
 */
package com.sellalin.playboytvchat.user_managment.media;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.PrivateVideoModel;
import com.sellalin.playboytvchat.model.PrivateVideosModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.ui.PhotosDeleteAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class DeleteVideoView extends BaseActivity implements FileObjectListener {
    private LoginModel loginModel = null;
    private GridView videoGrid;
    private PhotosDeleteAdapter adapter;
    private TextView titleText;
    private LinearLayout bottomSection;
    private boolean bottomVisible = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.d("DeleteVideoView", "OnCreate");

        // When relaunchIfDead returns true, no layout or model has been set up, so the rest of
        // onCreate must not run.
        if (relaunchIfDead())
            return;

        prepareWindow();

        setContentView(R.layout.videos_delete);

        loginModel = ApplicationModel.getInstance().getLoginModel();

        titleText = (TextView) findViewById(R.id.grid_title_private);

        setupGrid();
        setupButtons();

        AnalyticsTracker.getInstance(getApplication(), this).trackView("delete_video");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The adapter is still null if onCreate returned early, hence the check.
        if (adapter != null)
            adapter.recycleBitmaps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Builds the delete URL from the marked ids in adapter order, separated by commas;
     * deleteCharAt then drops the trailing comma, so marked ids 5 and 9 give
     * mypage/private/videos/delete/?ids=5,9. At least one video must be marked, otherwise the last
     * character of the base URL is the one removed.
     */
    private void onRegistered() {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append("mypage/private/videos/delete/?ids=");

        for (PhotosModel photo : adapter.getMarkedPhotos()) {
            baseUrl.append(photo.getPhotoId());
            baseUrl.append(",");
        }
        baseUrl.deleteCharAt(baseUrl.length()-1);
        Log.d("DeleteVideoView", baseUrl.toString());

        try {
            ResponseTransaction transaction = new ResponseTransaction(this) {

                @Override
                protected void notifySuccess(int code) {
                    // Only code 1 counts as success. It sets result -1 (RESULT_OK) so the caller
                    // can react, and the activity is not finished twice if it is already
                    // finishing.
                    if (code == 1) {
                        Log.d("DeleteVideoView", "Success!");

                        if (!DeleteVideoView.this.isFinishing()) {
                            DeleteVideoView.this.setResult(-1);
                            DeleteVideoView.this.finish();
                        }
                    }
                }
            };
            // The transaction shows its own progress message, error dialog and success toast from
            // these string resources.
            transaction.setBaseUrl(baseUrl.toString());
            transaction.setProgressMessage(R.string.updating);
            transaction.setErrorDialog(R.string.error_updating);
            transaction.setSuccessToast(R.string.updated);
            transaction.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupGrid() {
        PrivateVideosModel videosModel = loginModel.getUserModel().getPrivateVideosModel();

        this.videoGrid = ((GridView) findViewById(R.id.gridview_private));

        ProgressListener listener = new ProgressListener() {
            @Override
            public void onItemAction(int viewId, int position) {
                if (viewId == R.id.delete_icon) {

                    // The size check ignores positions beyond the adapter's current list.
                    if (adapter.getPhotos().size() > position) {
                        PhotosModel photosModel = adapter.getPhotos().get(position);
                        // The mark is toggled first and all marks are then rechecked, so the
                        // bottom bar stays visible while any video is still marked.
                        photosModel.setMarkedToDelete(!photosModel.isMarkedToDelete());
                        boolean hasMarked = adapter.hasMarkedPhotos();
                        setBottomBarVisible(hasMarked);
                        adapter.notifyDataSetChanged();
                    }
                } else if (viewId == R.id.photo && videosModel.getVideos().size() > position) {
                    PrivateVideoModel pv = videosModel.getVideos().get(position);

                    String vBase = loginModel.getUserModel().getPrivateVideosModel().getVodStream()
                            .getVideoProgressive();
                    // The playable URL is the progressive stream base joined directly to the
                    // video's path, then chosen for the screen aspect by BaseActivity.
                    String linkUrl = vBase + pv.getVideoPath();
                    String videoUrl = BaseActivity.getBestVideoUrlForAspect(DeleteVideoView.this, linkUrl);
                    BaseActivity.playVideo(DeleteVideoView.this, videoUrl, "VIDEO_URL");
                }
            }
        };

        List<PhotosModel> videos = new ArrayList<>();
        int photoNoti = 0;

        if (videosModel != null && videosModel.hasVideos()) {

            for (int i = 0; i < videosModel.getVideos().size(); i++) {
                PrivateVideoModel pvideo = videosModel.getVideos().get(i);
                PhotosModel model = new PhotosModel();
                model.setPhotoId(pvideo.getVideoId());
                videos.add(model);
            }

            // The title shows the video count, so three videos give the private video title
            // followed by (3); with no videos the grid is empty and the count stays 0.
            photoNoti += videosModel.getVideos().size();
        }

        String photoTitle = getString(R.string.private_video_title) + " (" + photoNoti + ")";
        titleText.setText(photoTitle);

        this.adapter = new PhotosDeleteAdapter(this, videos, null, PhotosDeleteAdapter.Type.VIDEO, listener);

        videoGrid.setAdapter(adapter);

    }

    private void setupButtons() {
        this.bottomSection = (LinearLayout) findViewById(R.id.bottom_section);
        Button delete = (Button) findViewById(R.id.delete_btn);
        Button cancel = (Button) findViewById(R.id.cancel_btn);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens with no marks, and the confirmation text is plural when more
                // than one video is marked.
                int paSize = adapter.getMarkedPhotos().size();

                if (paSize == 0)
                    return;

                String msg;

                if (paSize > 1)
                    msg = getString(R.string.delete_video_confirmation_multiple);
                else
                    msg = getString(R.string.delete_video_confirmation_single);

                // Request code 26 links this dialog to onPositiveAction.
                showDialog(26, getString(R.string.app_name), msg,
                        getString(R.string.yes), getString(R.string.no));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setBottomBarVisible(boolean visisble) {
        // The fade animation runs only when visibility actually changes, while the visibility
        // itself is set on every call.
        if (bottomVisible != visisble) {
            bottomVisible = visisble;
            Animation localAnimation;

            if (visisble)
                localAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            else
                localAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

            bottomSection.startAnimation(localAnimation);
        }

        if (visisble)
            bottomSection.setVisibility(LinearLayout.VISIBLE);
        else
            bottomSection.setVisibility(LinearLayout.GONE);
    }

    @Override
    public void onFileCached(String filePath) {
        if (isFinishing())
            return;
    }

    @Override
    protected void onPositiveAction(int requestCode) {
        if (requestCode == 26) {
            Log.d("DeleteVideoView", "delete the videos");
            // Marks are checked again before sending, which also keeps onRegistered from running
            // with an empty id list.
            if (adapter.hasMarkedPhotos())
                onRegistered();
        }
    }

    @Override
    protected void onNegativeAction(int requestCode) {

    }

    @Override
    public void onFileError(String url, Exception ex) {
    }

    @Override
    public void onDownloadProgress(String arg0, int arg1) {
    }
}
