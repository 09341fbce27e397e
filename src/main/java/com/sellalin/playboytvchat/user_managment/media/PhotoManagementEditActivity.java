/*
 * Lets the user pick a main photo or mark and delete their own photos. onCreate reads the mode and
 * builds the public grid from the shared MyUserPhotosModel. In delete mode on a large screen it
 * also adds a private grid. Taps in either grid toggle delete marks, and one bottom section with
 * delete and cancel buttons stays shown while either grid has a mark. Confirmed dialogs come back
 * through onPositiveAction, which sends set-as-main or delete requests to endpoints picked by
 * screen size. Any marked public photos are deleted before any private ones, and each request that
 * succeeds sets RESULT_OK and finishes the activity.
 */
package com.sellalin.playboytvchat.user_managment.media;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.PhotoBrowsingActivity;
import com.sellalin.playboytvchat.media_viewer.PhotosFullScreenView;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MyUserPhotoModel;
import com.sellalin.playboytvchat.model.MyUserPhotosModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.PrivatePhotosModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.ui.PhotoManagementAdapter;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraPhotoUpload;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in one of two modes chosen by the DELETE_MODE extra: edit mode, where tapping a public
 * photo offers to make it the main photo, and delete mode, where photos are marked and deleted
 * together. The activity is the ProgressListener for the public grid, so that grid's taps arrive
 * in onItemAction.
 */
public class PhotoManagementEditActivity extends BaseActivity implements ProgressListener {
    /**
     * privateAdapter stays null unless initPrivateGallery ran, which happens only in delete mode
     * on a large screen. Code that reads it checks for null first, or runs only once private marks
     * exist.
     */
    private PhotoManagementAdapter privateAdapter, publicAdapter;
    private GridView privateGrid, publicGrid;
    private LoginModel loginModel;
    private LinearLayout bottomSection;
    /**
     * The two marked flags record whether each grid has at least one photo marked. The shared
     * bottom section is hidden only when both are false. bottomSectionVisible starts false and is
     * used only to decide whether a fade animation is needed.
     */
    private boolean bottomSectionVisible, privateHasMarked, publicHasMarked;
    private boolean deleteMode = false;
    /**
     * Set by onItemAction in edit mode and read later by onPositiveAction when the user confirms
     * the main-photo dialog.
     */
    private MyUserPhotoModel pendingMainPhoto;
    /**
     * Rebuilt by collectPhotosToDelete on every delete click. It holds only public photos, because
     * private marks are read from privateAdapter instead.
     */
    private List<MyUserPhotoModel> photosToDelete;
    /**
     * Taken from the application-wide ApplicationModel, so the mode and delete marks set here
     * outlive this activity unless onDestroy clears them.
     */
    private MyUserPhotosModel myPhotosModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When relaunchIfDead returns true, onCreate stops here, so none of the views or models
        // below are set up.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();

        setContentView(R.layout.photo_managment_edit);

        setActionButtons(-1, -1, -1);
        hideView(R.id.header_ic_drawer, false);


        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), Typeface.BOLD);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.top_text), Typeface.NORMAL);
        // The title text is upper-cased in code instead of in the string resource.
        setHeaderTitle(getString(R.string.photos).toUpperCase());

        loginModel = ApplicationModel.getInstance().getLoginModel();
        publicGrid = (GridView) findViewById(R.id.gridview);
        privateGrid = (GridView) findViewById(R.id.photo_private_gridview);
        bottomSection = (LinearLayout) findViewById(R.id.bottom_section);

        // false when the extra is missing, so a plain launch opens in edit mode.
        deleteMode = getIntent().getBooleanExtra("DELETE_MODE", false);
        // initPublicGallery needs the grids, loginModel and deleteMode set above, so it must run
        // last.
        initPublicGallery();
    }

    @Override
    protected void onActionOneClicked() {

    }

    /**
     * Picks the header text for the current mode, so deleteMode must already be read from the
     * intent.
     */
    private void onRegistered() {
        final TextView topTextView = (TextView) findViewById(R.id.top_text);
        if (deleteMode) {
            topTextView.setText(getString(R.string.photo_management_delete_title));
        } else {
            topTextView.setText(getString(R.string.photo_management_edit_title));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // publicAdapter is null if onCreate returned early at relaunchIfDead.
        if (publicAdapter != null) {
            publicAdapter.releaseBitmaps();
        }

        // The marks live on the shared model, so they are cleared here when the screen closes in
        // delete mode, whether through cancel, back or after a delete. Without this, photos would
        // stay marked the next time the model is used.
        if (myPhotosModel != null && myPhotosModel.isInDeleteMode()) {
            myPhotosModel.resetPhotosMarkedToDelete();
        }
    }

    @Override
    protected void onPositiveAction(int actionCode) {
        // Code 2 matches the main-photo dialog shown by onItemAction, and code 3 matches the
        // delete confirmation from the delete button.
        if (actionCode == 2) {
            setAsMainPhoto(pendingMainPhoto);
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos",
                    "manage_personal_photos",
                    "make_main",
                    0);
        } else if (actionCode == 3) {
            // photosToDelete was filled by collectPhotosToDelete just before the dialog opened, so
            // it is not null here.
            deletePhotos(photosToDelete);
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos",
                    "manage_personal_photos",
                    "delete",
                    0);
        }
    }

    private void initPublicGallery() {
        onRegistered();
        myPhotosModel = ApplicationModel.getInstance().getMyUserPhotosModel();
        // The delete-mode flag is stored on the shared model so that onDestroy can tell whether
        // marks need resetting.
        myPhotosModel.setInDeleteMode(deleteMode);
        if (deleteMode) {
            addBottomSection();
        }
        // The model's own path is preferred. DataModel's path is used only when that is null, and
        // photosPath can stay null if neither is available.
        String photosPath = myPhotosModel.getPathPhotos();
        if (photosPath == null) {
            DataModel dataModel = ApplicationModel.getInstance().getDataModel();
            if (dataModel != null) {
                photosPath = dataModel.getPhotosPath();
            }
        }
        // Delete mode lists every photo so any of them can be removed, while edit mode lists only
        // approved photos as candidates for the main photo.
        final List<MyUserPhotoModel> photosPublic = deleteMode ? myPhotosModel.getPhotos() : myPhotosModel.getApprovedPhotos();
        // The activity is passed both as the context and as the ProgressListener, so taps on this
        // grid's items arrive in onItemAction.
        publicAdapter = new PhotoManagementAdapter(this, photosPublic, photosPath, this, true);
        publicGrid.setAdapter(publicAdapter);
        AdapterView.OnItemClickListener gridViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d("PhotoManagementEditView", "item click at position " + position);
                // The full-screen view opens only when position falls inside
                // myPhotosModel.getPhotos(). It gets the index as POS, with PERSONAL_PHOTOS set to
                // true.
                if (myPhotosModel.getPhotos().size() > position) {
                    final Bundle extras = new Bundle();
                    extras.putBoolean("PERSONAL_PHOTOS", true);
                    extras.putInt("POS", position);
                    openActivity(PhotosFullScreenView.class, extras);
                }
            }
        };

        publicGrid.setOnItemClickListener(gridViewListener);

        // The private grid and its details bar are shown only in delete mode on a large screen.
        // Everywhere else privateAdapter stays null.
        if (deleteMode && BaseActivity.isLargeScreen(this)) {
            initPrivateGallery();
        }
    }

    private void initPrivateGallery() {
        Log.i("PhotoManagementEditView", "initialisePrivateGallery");
        showView(R.id.photo_private_management_details_bar, false);
        privateGrid.setVisibility(View.VISIBLE);

        final PrivatePhotosModel privatePhotos = loginModel.getUserModel().getPrivatePhotosModel();
        final String photosPath = privatePhotos.getPhotosPath();
        final boolean premiumProfile = isPremiumUser();
        final List<PhotosModel> photosPrivate = new ArrayList<PhotosModel>();
        // photosFromApi sets how many private photos are flagged and how tall the grid is.
        // unlockedPhotos limits uploads for users who are not premium.
        final Integer photosFromApi = privatePhotos.getAllVipPhotos();
        final Integer unlockedPhotos = privatePhotos.getMaxPhotos();

        // Flags at most photosFromApi of the model's photos as private, skipping indexes past the
        // list's end. These are the same objects later passed to privateAdapter, so the flag
        // reaches the grid.
        for (int i = 0; i < photosFromApi.intValue(); i++) {
            if (privatePhotos.getPhotos().size() > i) {
                PhotosModel photo = privatePhotos.getPhotos().get(i);
                photo.setPrivate(true);
                photosPrivate.add(photo);
            }
        }

        // three photos per row
        int rows = photosFromApi.intValue() / 3;

        // Rounds up for a partly filled last row. For example, 7 photos give 7 / 3 = 2 rows plus 1
        // for the remainder, so 3 rows.
        if (photosFromApi.intValue() % 3 != 0) {
            rows++;
        }

        Log.i("PhotoManagementEditView", "MAX Photos allowed " + photosFromApi);

        int defaultPhotoHeight = 120;

        // On extra-large screens each row is twice as tall, 240 instead of 120, before scaling by
        // display density.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            defaultPhotoHeight = 240;
        }

        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = UiUtils.multiplyRounded(scale, defaultPhotoHeight);

        // The height is rows times the per-row pixel value. With 3 rows that is three times
        // dpAsPixels.
        final int photosDesiredSize = rows * dpAsPixels;

        // The grid's height is written straight into its layout params so that it is sized to hold
        // every row.
        privateGrid.getLayoutParams().height = photosDesiredSize;

        ProgressListener listener = new ProgressListener() {
            @Override
            public void onItemAction(int viewId, int position) {
                Log.i("PhotoManagementEditView", "onListItemClick [Private] " + position);
                // Positions past the adapter's private list are ignored.
                if (privateAdapter.getPrivatePhotos().size() > position) {
                    final PhotosModel photo = privateAdapter.getPrivatePhotos().get(position);
                    if (photo.isPrivatePhotoValid()) {
                        // For a valid photo, a tap on the image or its bottom layer opens
                        // PhotoBrowsingActivity with the extra-large URLs and the tapped index. A
                        // tap on the edit button toggles its delete mark instead.
                        if (viewId == R.id.photo || viewId == R.id.bottom_layer) {
                            final Bundle extras = new Bundle();
                            extras.putSerializable("USER", loginModel.getUserModel());
                            extras.putSerializable("DATA", loginModel);
                            extras.putStringArrayList("EXTRAS_LIST",
                                    privateAdapter.getXLargeUrls(photosPath));
                            extras.putInt("EXTRAS_POSITION", position);
                            openActivity(PhotoBrowsingActivity.class, extras);
                        } else if (viewId == R.id.edit_pic_btn) {
                            photo.setMarkedToDelete(!photo.isMarkedToDelete());
                            Log.e("PhotoManagementEditView", "marked photo as delete: " + photo.isMarkedToDelete());

                            // Stops at the first marked photo. At least one mark means the bottom
                            // section is shown and privateHasMarked is set; then the method
                            // refreshes the grid and returns.
                            for (PhotosModel pic : privateAdapter.getPrivatePhotos()) {
                                if (pic.isMarkedToDelete()) {
                                    showBottomSection(true);
                                    privateHasMarked = true;
                                    privateAdapter.notifyDataSetChanged();
                                    return;
                                }
                            }

                            // Nothing in the private grid is marked any more. The bottom section
                            // is hidden only if the public grid has no marks either, since both
                            // grids share it.
                            privateHasMarked = false;
                            if (!publicHasMarked) {
                                showBottomSection(false);
                            }

                            privateAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // For a photo that fails isPrivatePhotoValid, a tap on the image area
                        // starts an upload instead.
                        if (viewId == R.id.photo || viewId == R.id.bottom_layer) {
                            if (isPremiumUser()) {
                                final Bundle extras = new Bundle();
                                openActivityForResult(CameraPhotoUpload.class, 14, extras);
                                AnalyticsTracker.getInstance(getApplication(), PhotoManagementEditActivity.this).trackEvent("Upload Photos",
                                        "update_photo",
                                        "private",
                                        0);
                            } else {
                                // Users who are not premium may upload only into slots below
                                // unlockedPhotos. For example, with 3 unlocked, position 2 opens
                                // the upload while position 3 shows the VIP dialog.
                                if (position < unlockedPhotos.intValue()) {
                                    final Bundle extras = new Bundle();
                                    openActivityForResult(CameraPhotoUpload.class, 14, extras);
                                    AnalyticsTracker.getInstance(getApplication(), PhotoManagementEditActivity.this).trackEvent("Upload Photos",
                                            "update_photo",
                                            "private",
                                            0);
                                } else {
                                    showDialog(27, getString(R.string.vip_members_only),
                                            getString(R.string.private_album_upgrade_photos), getString(R.string.upgrade), getString(R.string.no_thanks));
                                }
                            }
                        }
                    }
                }
            }
        };

        privateAdapter = new PhotoManagementAdapter(this, privatePhotos.getPhotos(), photosPath, listener, true, premiumProfile, true);
        // Passes the unlocked slot count to the adapter as well as the listener, so the grid and
        // the tap rules use the same limit.
        privateAdapter.setUnlockedCount(unlockedPhotos.intValue());

        privateGrid.setAdapter(privateAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by back in delete mode is tracked as a user cancel, but only in delete mode.
        if (deleteMode) {
            AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Upload Photos",
                    "delete_photo",
                    "user_cancelled",
                    0);
        }
    }

    private void addBottomSection() {
        Log.d("PhotoManagementEditView", "addBottomSection");
        final Button deleteButton = (Button) findViewById(R.id.delete_btn);
        deleteButton.setText(deleteButton.getText().toString().toUpperCase());
        UiUtils.setButtonFont(this, deleteButton, Typeface.BOLD);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilds photosToDelete from the current public marks, so marks that were later
                // undone are not carried over from an earlier click.
                collectPhotosToDelete();

                // The confirmation appears only if at least one public or private photo is marked.
                // Otherwise the click does nothing.
                if ((photosToDelete.size() > 0) ||
                        ((privateAdapter != null) && (privateAdapter.getMarkedForDeletion().size() > 0))) {
                    showDialog(3, getString(R.string.app_name), getString(R.string.photo_delete_confirmation),
                            getString(R.string.yes), getString(R.string.no));
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setText(cancelButton.getText().toString().toUpperCase());
        UiUtils.setButtonFont(this, cancelButton, Typeface.BOLD);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without deleting. onDestroy then clears the marks on the shared model.
                finish();
            }
        });
    }

    private void collectPhotosToDelete() {
        photosToDelete = new ArrayList<MyUserPhotoModel>();
        List<MyUserPhotoModel> photos = publicAdapter.getPublicPhotos();
        for (MyUserPhotoModel photo : photos) {
            if (photo.isMarkedToDelete()) {
                photosToDelete.add(photo);
            }
        }
    }

    private void showBottomSection(boolean show) {
        Log.d("PhotoManagementEditView", "show bottom section = " + show);
        // Fades only when visibility actually changes, so repeated calls with the same value do
        // not replay the animation.
        if (bottomSectionVisible != show) {
            bottomSectionVisible = show;
            Animation animation = show ? AnimationUtils.loadAnimation(this, R.anim.fade_in) : AnimationUtils.loadAnimation(this, R.anim.fade_out);
            bottomSection.startAnimation(animation);
        }

        // Visibility is set on every call, even when no animation ran.
        if (show) {
            bottomSection.setVisibility(View.VISIBLE);
        } else {
            bottomSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemAction(int viewId, int position) {
        Log.d("PhotoManagementEditView", "onSubItemClicked " + position);
        // In delete mode the tap toggles the photo's mark. In edit mode it remembers the photo and
        // asks whether to make it the main photo.
        List<MyUserPhotoModel> photos = publicAdapter.getPublicPhotos();
        if (deleteMode) {
            MyUserPhotoModel photo = photos.get(position);
            photo.setMarkedToDelete(!photo.isMarkedToDelete());
            // Same rule as the private grid: any marked public photo keeps the bottom section
            // shown and publicHasMarked set.
            for (MyUserPhotoModel pic : photos) {
                if (pic.isMarkedToDelete()) {
                    showBottomSection(true);
                    publicHasMarked = true;
                    publicAdapter.notifyDataSetChanged();
                    return;
                }
            }

            // No public marks are left. The bottom section is hidden only if privateHasMarked is
            // also false.
            publicHasMarked = false;
            if (!privateHasMarked) {
                showBottomSection(false);
            }

            publicAdapter.notifyDataSetChanged();
        } else {
            pendingMainPhoto = photos.get(position);
            showDialog(2, getString(R.string.app_name), getString(R.string.photo_mark_main_confirmation),
                    getString(R.string.yes), getString(R.string.no));
        }
    }

    private void setAsMainPhoto(MyUserPhotoModel photo) {
        // Large screens use the edit_profile endpoint through ResponseTransaction, where only
        // status 1 counts as success. Other screens use the mypage endpoint through
        // XmlHttpTransaction, where any nonzero status counts as success.
        if (BaseActivity.isLargeScreen(this)) {
            String url = "edit_profile/gallery/set_as_main/" + photo.getPhotoId();
            try {
                ResponseTransaction transaction = new ResponseTransaction(this) {

                    @Override
                    protected void notifySuccess(int statusCode) {
                        if (statusCode == 1) {
                            // The toast goes through runOnUiThread so that it is shown on the UI
                            // thread whichever thread calls notifySuccess.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showToast(getString(R.string.done), Toast.LENGTH_SHORT);
                                }
                            });

                            // RESULT_OK tells the caller the main photo changed before this screen
                            // closes. On a failed status the screen stays open.
                            setResult(RESULT_OK);
                            PhotoManagementEditActivity.this.finish();
                        }
                    }

                    @Override
                    protected void notifyError(Exception error) {
                        super.notifyError(error);
                    }
                };
                transaction.setBaseUrl(url.toString());
                transaction.setProgressMessage(R.string.updating);
                transaction.setErrorDialog(R.string.error_updating);
                transaction.setSuccessToast(R.string.updated);
                transaction.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String url = "mypage/edit/gallery/set_as_main/" + photo.getPhotoId();
            XmlHttpTransaction transaction = new XmlHttpTransaction(this) {

                @Override
                protected void notifySuccess(int statusCode) {
                    if (statusCode != 0) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showToast(getString(R.string.done), Toast.LENGTH_SHORT);
                            }
                        });

                        setResult(RESULT_OK);
                        PhotoManagementEditActivity.this.finish();
                    }
                }
            };

            // The transaction is switched to POST before the URL and progress message are set and
            // the request starts.
            transaction.performPostTransaction();
            transaction.withPrefixedUrl(url).setProgressMessage(R.string.updating).start();
        }
    }

    private void deletePhotos(List<MyUserPhotoModel> photos) {
        // Public marks take priority. If any public photo is marked, those are sent first, and any
        // marked private photos are deleted after that request succeeds.
        if (photos.size() == 0) {
            // no public photos selected, delete the marked private ones
            deletePrivatePhotos();
        } else {
            // Photo ids are joined with commas onto the path. For example, ids 5 and 7 give
            // edit_profile/gallery/delete/5,7, and a single id adds no comma.
            if (BaseActivity.isLargeScreen(this)) {
                String url = "edit_profile/gallery/delete/";
                int i = 0;
                while (i < photos.size()) {
                    url += photos.get(i).getPhotoId();
                    if (i != (photos.size() - 1)) {
                        url += ",";
                    }

                    i++;
                }

                Log.d("PhotoManagementEditView", "url " + url);

                try {
                    ResponseTransaction transaction = new ResponseTransaction(this) {
                        @Override
                        protected void notifySuccess(int statusCode) {
                            if (statusCode == 1) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.done), Toast.LENGTH_SHORT);
                                        AnalyticsTracker.getInstance(getApplication(), PhotoManagementEditActivity.this).trackEvent("Upload Photos",
                                                "delete_photo",
                                                "public",
                                                0);
                                    }
                                });
                                // Called only on status 1. It either goes on to delete the marked
                                // private photos or finishes the screen.
                                onPublicPhotosDeleted();

                            }
                        }
                    };
                    transaction.setBaseUrl(url.toString());
                    transaction.setProgressMessage(R.string.updating);
                    transaction.setErrorDialog(R.string.error_updating);
                    transaction.setSuccessToast(R.string.updated);
                    transaction.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Same comma-joined id list as above, sent to the mypage endpoint for screens that
                // are not large.
                String url = "mypage/edit/gallery/delete/";
                int i = 0;
                while (i < photos.size()) {
                    url += photos.get(i).getPhotoId();
                    if (i != (photos.size() - 1)) {
                        url += ",";
                    }

                    i++;
                }

                Log.d("PhotoManagementEditView", "url " + url);

                XmlHttpTransaction transaction = new XmlHttpTransaction(this) {

                    @Override
                    protected void notifySuccess(int statusCode) {
                        if (statusCode != 0) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showToast(getString(R.string.done), Toast.LENGTH_SHORT);
                                    AnalyticsTracker.getInstance(getApplication(), PhotoManagementEditActivity.this).trackEvent("Upload Photos",
                                            "delete_photo",
                                            "public",
                                            0);
                                }
                            });
                            // Here any nonzero status leads on to private deletion or to
                            // finishing.
                            onPublicPhotosDeleted();

                        }
                    }
                };

                transaction.performPostTransaction();
                transaction.withPrefixedUrl(url).setProgressMessage(R.string.deleting).start();
            }
        }
    }

    private void onPublicPhotosDeleted() {
        // The result is set before any private deletion, so the caller still sees RESULT_OK if
        // that later request fails.
        setResult(RESULT_OK);
        if (privateAdapter != null && privateAdapter.getMarkedForDeletion().size() > 0) {
            // The private deletion is posted to the UI thread because it builds and starts a new
            // transaction from inside the public request's callback.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    deletePrivatePhotos();
                }
            });
        } else {
            PhotoManagementEditActivity.this.finish();
        }
    }

    private void deletePrivatePhotos() {
        // Also reached directly from deletePhotos when no public photo is marked. In that case the
        // delete button only opened the dialog because privateAdapter existed and had marks.
        if (privateAdapter.getMarkedForDeletion().size() == 0) {
            Log.e("PhotoManagementEditView", "No private photo selected");
            return;
        }

        // Private photos go through their own endpoint, with the ids passed as a comma-separated
        // ids query parameter whatever the screen size.
        StringBuilder url = new StringBuilder("mypage/private/photos/delete/?ids=");
        for (PhotosModel photo : privateAdapter.getMarkedForDeletion()) {
            url.append(photo.getPhotoId()).append(",");
        }

        // Removes the trailing comma; the list is never empty here. For example, ids 4 and 9 build
        // ids=4,9, which becomes ids=4,9.
        url.deleteCharAt(url.length() - 1);

        Log.d("PhotoManagementEditView", url.toString());

        try {
            ResponseTransaction transaction = new ResponseTransaction(PhotoManagementEditActivity.this) {

                @Override
                protected void notifySuccess(int statusCode) {
                    if (statusCode == 1) {
                        Log.d("PhotoManagementEditView", "Success!");
                        // Checking isFinishing stops finish and setResult from running again if
                        // the activity is already closing.
                        if (!isFinishing()) {
                            setResult(RESULT_OK);
                            PhotoManagementEditActivity.this.finish();
                        }
                    }
                }
            };
            transaction.setBaseUrl(url.toString());
            transaction.setProgressMessage(R.string.updating);
            transaction.setErrorDialog(R.string.error_updating);
            transaction.setSuccessToast(R.string.updated);
            transaction.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu is empty.
        return true;
    }
}
