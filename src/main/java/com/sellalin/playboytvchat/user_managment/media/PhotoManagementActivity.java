/*
 * Shows the signed-in user's photo galleries and sends taps to viewing, uploading or upgrading.
 * onRegistered shows progress and loads the gallery document. onDocumentReady then builds the
 * public grid, and on large screens it also requests the private sharing document; when that
 * request completes it comes back to onDocumentReady and builds the private grid. Camera uploads,
 * the edit screen and the premium upgrade are opened for results. An OK result from any of them
 * reloads the document and sets this screen's own result to OK.
 */
package com.sellalin.playboytvchat.user_managment.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MyPhotosParser;
import com.sellalin.playboytvchat.controller.PrivatePhotosParser;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.PhotoBrowsingActivity;
import com.sellalin.playboytvchat.media_viewer.PhotosFullScreenView;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MyUserPhotosModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.PrivatePhotosModel;
import com.sellalin.playboytvchat.ui.PhotoManagementAdapter;
import com.sellalin.playboytvchat.ui.menu.MenuHelper;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoManagementActivity extends BaseActivity {

    private MyUserPhotosModel userPhotosModel;
    private PhotoManagementAdapter publicAdapter;

    private PhotoManagementAdapter privateAdapter;

    private GridView publicGrid;
    private GridView privateGrid;
    private LoginModel loginModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If relaunchIfDead returns true, no views or models are set up and the rest of onCreate
        // is skipped.
        if (relaunchIfDead())
            return;

        prepareWindow();

        setContentView(R.layout.photo_managment);
        setActionButtons(-1, R.drawable.icon_edit, -1);
        hideView(R.id.header_ic_drawer, false);

        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.photo_management_text_title), 0);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.photo_management_text_body), 0);
        UiUtils.setTextViewFont(this, ((TextView) findViewById(R.id.photo_management_text_photos_max)), 0);
        UiUtils.setTextViewFont(this, ((TextView) findViewById(R.id.photo_management_text_photos_max_value)), 0);

        setHeaderTitle(getString(R.string.photos).toUpperCase());


        publicGrid = (GridView) findViewById(R.id.photo_public_gridview);

        privateGrid = (GridView) findViewById(R.id.photo_private_gridview);

        loginModel = ApplicationModel.getInstance().getLoginModel();

        onRegistered();

        AnalyticsTracker.getInstance(getApplication(), this).trackView("personal_photo_album");
    }

    /**
     * Large screens fetch edit_profile/gallery with a parser reading under data, and other screens
     * fetch mypage/edit/gallery/list. Both report back through onDocumentReady or onDocumentError,
     * which hide the progress shown here. It runs again after each successful upload, edit or
     * upgrade to reload the galleries.
     */
    private void onRegistered() {
        showProgress((CharSequence) getString(R.string.downloading), false);

        if (isLargeScreen(this))
            DocumentController.getInstance().parseDocument(
                    this, this, "edit_profile/gallery", new MyPhotosParser(
                            "data"));
        else
            FlirtController.getInstance().loadDocument((Context) this, (DocumentCallback) this,
                    "mypage/edit/gallery/list", (ElementHandler) new MyPhotosParser());
    }

    /**
     * Requested only after the large-screen gallery has loaded. Its URL carries the user id, and
     * its parser is given the same private photos model that initPrivateGallery reads afterwards.
     */
    private void loadPrivateSharing() {
        DocumentController.getInstance().parseDocument(this, this,
                new StringBuilder().append("user/private_sharing/photos/").append(loginModel.getUserModel().getId()).toString(),
                new PrivatePhotosParser(loginModel.getUserModel().getPrivatePhotosModel()));
    }


    @Override
    protected void onActionTwoClicked() {
        showPhotoMenu();
    }

    private void showPhotoMenu() {
        MenuHelper helper = MenuHelper.create(this, findViewById(R.id.action_2_holder));
        helper.inflate(R.menu.menu_photos_managment);

        helper.setCallback(new MenuHelper.MenuItemCallback() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {

                // Both items open the same edit screen under request 29. Only the DELETE_MODE flag
                // differs: false for setting a favourite, true for deleting.
                if (item.getItemId() == R.id.menu_set_fav) {
                    boolean delete = false;

                    Bundle b = new Bundle();
                    b.putBoolean("DELETE_MODE", delete);
                    openActivityForResult(PhotoManagementEditActivity.class, 29, b);
                    return true;

                } else if (item.getItemId() == R.id.menu_delete) {

                    boolean delete = true;

                    Bundle b = new Bundle();
                    b.putBoolean("DELETE_MODE", delete);
                    openActivityForResult(PhotoManagementEditActivity.class, 29, b);
                }

                // Any selection, even an unmatched item, is reported as handled.
                return true;
            }
        });

        helper.show();
    }

    @Override
    protected void onActionOneClicked() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(publicAdapter != null)
            publicAdapter.releaseBitmaps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("PhotoManagmentView",
                "onActivityResult() requestCode " + requestCode
                        + " resultCode " + resultCode);

        // 14 is a camera upload: OK (-1) reloads, and anything else is tracked as a cancel. 29 is
        // the edit screen. 13 is a premium upgrade, which shows a toast and reloads.
        // A change made there is passed on to the profile that opened this screen.
        if (resultCode == RESULT_OK) setResult(RESULT_OK);
        if (requestCode == 14) {
            if (resultCode == -1) {
                onRegistered();
            } else {
                AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
                        "Upload Photos",
                        "cancel_photo_attachment",
                        "",
                        0
                );
            }
        } else if (requestCode == 29) {
            if (resultCode == -1)
                onRegistered();
        } else if (requestCode == 13 && resultCode == -1) {
            showToast(getString(R.string.premium_upgrade_success_message), 1);
            onRegistered();
        }
    }

    private void initPublicGallery() {

        userPhotosModel = ApplicationModel.getInstance().getMyUserPhotosModel();

        // Falls back to the data model's photos path when the photos model has none; the path
        // stays null if the data model is also missing.
        String path = userPhotosModel.getPathPhotos();
        if (path == null) {
            DataModel dataModel = ApplicationModel.getInstance().getDataModel();
            if (dataModel != null)
                path = dataModel.getPhotosPath();
        }

        TextView nRPhotos = (TextView) findViewById(R.id.photo_management_text_photos_max_value);
        // Shows the max string and the model's photo limit in brackets.
        nRPhotos.setText("(" + getString(R.string.max) + " " + userPhotosModel.getMaxPhotos() + ")");

        Log.d("PhotoManagmentView", "max photos " + userPhotosModel.getMaxPhotos());
        Log.e("PhotoManagmentView", "**** Public photos path: " + path);

        publicAdapter = new PhotoManagementAdapter(this, userPhotosModel.getPhotos(), path, null, false);
        publicGrid.setAdapter(publicAdapter);

        publicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

                Log.d("PhotoManagmentView", "item click at position " + position);

                // Positions inside the photo list open the full-screen viewer at that index; any
                // later position starts a public camera upload under request 14.
                if (userPhotosModel.getPhotos().size() > position) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("PERSONAL_PHOTOS", true);
                    bundle.putInt("POS", position);
                    openActivity(PhotosFullScreenView.class, bundle);

                    AnalyticsTracker.getInstance(getApplication(), PhotoManagementActivity.this).trackEvent(
                            "Upload Photos",
                            "manage_personal_photos",
                            "view",
                            0
                    );
                }

                else {
                    Bundle bundle = new Bundle();
                    openActivityForResult(CameraKitActivity.class, 14, bundle);

                    AnalyticsTracker.getInstance(getApplication(), PhotoManagementActivity.this).trackEvent(
                            "Upload Photos",
                            "update_photo",
                            "public",
                            0
                    );
                }
            }
        });
    }

    private void initPrivateGallery() {
        Log.i("PhotoManagmentView", "initialisePrivateGallery");

        showView(R.id.photo_private_management_details_bar, false);

        privateGrid.setVisibility(View.VISIBLE);

        // Only reached on large screens, after the private sharing document completes.
        PrivatePhotosModel privatePhotosModel = loginModel.getUserModel().getPrivatePhotosModel();

        String path1 = privatePhotosModel.getPhotosPath();

        int photoCount = privatePhotosModel.getPhotos().size();
        // Premium status is read once here for the adapter; the listener checks it again when a
        // slot is tapped.
        boolean premium = isPremiumUser();

        TextView nRPhotos = (TextView) findViewById(R.id.photo_private_management_text_photos_max_value);
        // Counts only real photos, while the grid below has a slot for every allowed VIP photo.
        nRPhotos.setText("(" + photoCount + ")");

        final List<PhotosModel> privatePhotos = new ArrayList<PhotosModel>();

        Integer maxPhotos = privatePhotosModel.getAllVipPhotos();

        Integer maxNormalPhotos = privatePhotosModel.getMaxPhotos();

        // Fills exactly getAllVipPhotos slots: existing photos first, then blank PhotosModels as
        // empty slots, all marked private. With 2 photos and a limit of 6, slots 0 and 1 hold
        // photos and slots 2 to 5 are blank; photos beyond the limit are not added.
        for (int i = 0; i < maxPhotos; i++) {
            if(privatePhotosModel.getPhotos().size() > i) {
                PhotosModel model = privatePhotosModel.getPhotos().get(i);
                model.setPrivate(true);
                privatePhotos.add(model);
            }
            else {
                PhotosModel model = new PhotosModel();
                model.setPrivate(true);
                privatePhotos.add(model);
            }
        }

        // Three photos per row; the grid is sized to show every row
        int remainder = maxPhotos % 3;
        // Rows are rounded up: a limit of 7 gives 7 / 3 = 2 with remainder 1, so 3 rows.
        int rowCount = maxPhotos / 3;

        if(remainder != 0)
            rowCount++;
        Log.i("PhotoManagmentView", "MAX Photos allowed " + maxPhotos);

        int baseHeight = 120;

        Configuration configuration = getResources().getConfiguration();
        boolean isXLarge = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // Extra-large screens use twice the base row height, 240 instead of 120, before it is
        // scaled by density.
        if (isXLarge)
            baseHeight = (int) (baseHeight * 2f);

        float density = getResources().getDisplayMetrics().density;

        int i = rowCount * UiUtils.multiplyRounded(density, baseHeight);

        privateGrid.getLayoutParams().height = i;

        ProgressListener listener = new ProgressListener() {

            @Override
            public void onItemAction(int viewId, int position) {
                Log.i("PhotoManagmentView", new StringBuilder().append("onListItemClick [Private] ").append(position).toString());
                // Taps outside the adapter's list are ignored. A slot with a valid photo opens the
                // browser, and an empty slot may start an upload.
                if (privateAdapter.getPrivatePhotos().size() > position) {
                    boolean isSet = privateAdapter.getPrivatePhotos().get(position).isPrivatePhotoValid();

                    if (isSet) {

                        // Opens PhotoBrowsingActivity with the user, the login model, the
                        // large-size URLs built from the private path, and the tapped index.
                        if (viewId == R.id.photo || viewId == R.id.bottom_layer) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("USER", loginModel.getUserModel());
                            bundle.putSerializable("DATA", loginModel);
                            bundle.putStringArrayList("EXTRAS_LIST", privateAdapter.getXLargeUrls(path1));
                            bundle.putInt("EXTRAS_POSITION", position);
                            openActivity(PhotoBrowsingActivity.class, bundle);
                        }

                    } else {

                        if (viewId == R.id.photo || viewId == R.id.bottom_layer) {

                            // Empty slots are open to premium users, while others may fill only
                            // positions below maxNormalPhotos. With a limit of 3, a non-premium
                            // user tapping position 3 gets the VIP dialog under request 27 instead
                            // of the camera.
                            if (isPremiumUser())
                                showCameraActivity();
                            else if (position < maxNormalPhotos)
                                showCameraActivity();
                            else {
                                showDialog(27, getString(R.string.vip_members_only), getString(R.string.private_album_upgrade_photos), getString(R.string.upgrade),
                                        getString(R.string.no_thanks));
                            }
                        }
                    }
                }
            }
        };



        this.privateAdapter = new PhotoManagementAdapter(this, privatePhotos, path1, listener, true, premium, false);
        // The adapter receives the same premium flag and normal limit that the listener checks.
        this.privateAdapter.setUnlockedCount(maxNormalPhotos);
        privateGrid.setAdapter(privateAdapter);
    }

    private void showCameraActivity() {
        Log.e("PhotoManagmentView", "showCameraActivity");

        Bundle bundle = new Bundle();
        // The PRIVATE_PHOTOS flag is the only difference from the public upload in
        // initPublicGallery; both return under request 14 and reload on OK.
        bundle.putBoolean("PRIVATE_PHOTOS", true);
        openActivityForResult(CameraKitActivity.class, 14, bundle);

        AnalyticsTracker.getInstance(getApplication(), this).trackEvent(
                "Upload Photos",
                "update_photo",
                "private",
                0
        );
    }


    @Override
    protected void onPositiveAction(int requestCode) {
        if (requestCode == 27) {
            // Accepting the VIP dialog opens the upgrade screen under request 13; a successful
            // upgrade shows a toast and reloads.
            openActivityForResult(PremiumUpgradeActivity.class, 13, null);
        }
    }

    @Override
    public void onDocumentReady(final String documentUrl) {
        Log.d("PhotoManagmentView", "handleDocumentParsed()");
        hideProgressDialog();

        // The grid setup is posted with runOnUiThread so views are changed on the UI thread. On
        // large screens the URL tells the two requests apart: the gallery URL builds the public
        // grid and starts the private request, and any other URL builds the private grid.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isLargeScreen(PhotoManagementActivity.this)) {

                    if (documentUrl.contains("edit_profile/gallery")) {
                        initPublicGallery();
                        loadPrivateSharing();
                    } else
                        initPrivateGallery();

                } else
                    initPublicGallery();
            }

        });

    }

    @Override
    public void onDocumentError(String documentUrl, Exception ex) {
        Log.e("PhotoManagmentView", "handleDocumentParseError() ");

        // The progress dialog shown in onRegistered is hidden first, then the exception is shown
        // in an error dialog.
        hideProgressDialog();

        showErrorDialog(ex);
    }

}
