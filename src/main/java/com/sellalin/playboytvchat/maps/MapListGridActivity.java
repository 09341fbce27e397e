/*
 * Shows the users near a point, passed in the launching intent, as a grid of tiles. onCreate sizes
 * the grid from MediaCache and then requests the nearby-user document. MemberParser fills
 * memberModel, and onDocumentReady builds the adapter from its users on the UI thread. After that
 * the second header action cycles the column count, a tap opens that user's profile, and a filter
 * result re-sorts the list in place.
 */
package com.sellalin.playboytvchat.maps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sellalin.maleforce.model.MapGalleryData;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.UserGalleryAdapter;
import com.sellalin.xpandedlibrary.R;

import java.util.Collections;
import java.util.List;

public class MapListGridActivity extends BaseActivity {
    private GridView gridView;
    private UserGalleryAdapter adapter;
    /**
     * Filled by MemberParser during the download and read once the document is ready.
     */
    private MemberModel memberModel = new MemberModel();
    /**
     * Keeps the default of 3 only if onCreate returns early; otherwise it is replaced by the
     * MediaCache value.
     */
    private int columnCount = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MapListGridActivity", "onCreate ");

        // Stops before any layout or request when relaunchIfDead reports true.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();

        setContentView(R.layout.map_gallery);
        // Hide the header drawer icon
        hideView(R.id.header_ic_drawer, false);
        gridView = (GridView) findViewById(R.id.map_gridview);
        columnCount = MediaCache.getInstance().getMaxCount();

        // TV devices get twice the columns, so a count of 3 shows 6.
        if (isGoogleTv(this)) {
            gridView.setNumColumns(columnCount * 2);
        } else {
            gridView.setNumColumns(columnCount);
        }

        if (columnCount == 2) {

        }

        Intent intent = getIntent();
        // The intent must carry a MapGalleryData under "DATA"; without it data is null and the
        // next line throws.
        MapGalleryData data = (MapGalleryData) intent.getSerializableExtra("DATA");

        loadNearbyUsers("24", data.getLatitude(), data.getLongitude());

    }

    @Override
    protected void onActionOneClicked() {
    }

    @Override
    protected void onActionTwoClicked() {
        // Cycles through 2, 3 and 4: from 4 the increment gives 5, which wraps to 2.
        columnCount++;

        if (columnCount > 4) {
            columnCount = 2;
        }
        setColumnCount(columnCount);
    }

    /**
     * Builds the path from the float coordinates, e.g. 51.5 and -0.12 give
     * users/near_target/1/51.5/-0.12. The result comes back through onDocumentReady or
     * onDocumentError.
     */
    private void loadNearbyUsers(String miles, float latitude, float longitude) {
        setHeaderProgressVisible(true);
        showProgress((CharSequence) getString(R.string.downloading), true);

        String url = "users/near_target/1/";
        url += latitude;
        url += "/";
        url += longitude;
        Log.d("MapListGridActivity", url);
        MemberParser parser = new MemberParser(memberModel);
        DocumentController.getInstance().parseDocument(this, this, url, parser);
    }

    private void setColumnCount(int columnCount) {
        // The grid stays hidden while its column count changes and is shown again after the
        // adapter has redrawn.
        gridView.setVisibility(View.INVISIBLE);

        if (isGoogleTv(this)) {
            gridView.setNumColumns(columnCount * 2);
        } else {
            gridView.setNumColumns(columnCount);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        showView(R.id.map_gridview, true);
    }

    private void initialiseView(List<UserModel> users) {
        Log.d("MapListGridActivity", "initialiseView " + users.size());

        // The photo path stays empty when no data model has been loaded yet.
        String photoPath = "";
        if (ApplicationModel.getInstance().getDataModel() != null) {
            photoPath = ApplicationModel.getInstance().getDataModel().getPhotosPath();
        }
        adapter = new UserGalleryAdapter(this, users, photoPath);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGridItemClick(gridView, view, position, id);
            }

        });

        // An empty result shows the empty-state layout instead of a blank grid.
        if (users.size() == 0) {
            showView(R.id.map_gallery_empty_layout, false);
        } else {
            hideView(R.id.map_gallery_empty_layout, false);
        }
    }

    /**
     * Opens the profile of the user shown in the tapped grid tile.
     */
    public void onGridItemClick(GridView gridView, View view, int position, long id) {

        // Ignores taps whose position is past the end of the adapter's current list.
        if (adapter.getUsers().size() > position) {
            UserModel model = (UserModel) adapter.getUsers().get(position);
            openMemberProfile(model, ApplicationModel.getInstance().getDataModel());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adapter is still null if the activity is destroyed before the document arrives.
        if (adapter != null) {
            adapter.releaseResources();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 32 with RESULT_OK, a result intent and a positive DATA mode re-sorts
        // the list; a missing extra gives -1 and is ignored.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int mode = data.getIntExtra("DATA", -1);

                    if (mode > 0) {
                        Log.d("MapListGridActivity", "Return from Filter: " + mode);
                        showProgress((CharSequence) getString(R.string.downloading), false);
                        String sortMethod = sortMethodName(mode);
                        Log.i("MapListGridActivity", "Sort Method: " + sortMethod);
                        // Sorts the adapter's list in place by UserModel's natural ordering, then
                        // hands it back and redraws.
                        Collections.sort(adapter.getUsers());
                        adapter.setUsers(adapter.getUsers());
                        adapter.notifyDataSetChanged();

                        // onActivityResult runs on the UI thread, so a Handler made here uses the
                        // main looper and hides the dialog there after 1000 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                hideProgressDialog();
                            }

                        }, 1000);
                    }

                }
            }
        }
    }

    @Override
    public void onDocumentReady(String url) {
        Log.d("MapListGridActivity", "handleDocumentParsed()");

        hideProgressDialog();
        // Grid setup touches views, so it is posted with runOnUiThread, which runs at once on the
        // UI thread and is queued from any other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setHeaderProgressVisible(false);
                initialiseView(memberModel.getUsers());
            }

        });

    }

    @Override
    public void onDocumentError(String url, Exception ex) {
        // On failure the grid gets no adapter; only the progress indicators are cleared.
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setHeaderProgressVisible(false);
            }

        });
    }

    /**
     * Maps filter modes to names: 1 gives photos, 2 online_mode and 3 dc_status; 4 and any other
     * value, e.g. 0 or 9, give distance.
     */
    private String sortMethodName(int mode) {
        String method = "distance";

        switch (mode) {
            case 1:
                method = "photos";
                break;

            case 2:
                method = "online_mode";
                break;

            case 3:
                method = "dc_status";
                break;

            case 4:
                method = "distance";
                break;

            default:
                break;
        }

        return method;
    }
}
