/*
 * Shows who can see this user's private album and who is waiting for access, and lets the user
 * revoke access or upgrade. On create, the album-sharing model held by ApplicationModel is reset
 * and the shared-list document is requested. Its parser fills that model, and onDocumentReady then
 * builds the list on the first load and swaps in fresh rows on later loads. A tap on a pending row
 * opens dialog 27, whose positive action starts the upgrade screen with request code 13. A row's
 * access button opens dialog 25, whose positive action revokes access. Returning from the upgrade
 * screen and the sharing-update callback both run the same download again.
 */
package com.sellalin.playboytvchat.user_managment.albums;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.AlbumsSharingParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.model.AlbumsSharingModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.UserAlbumManagerAdapter;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumManageAccessActivity extends BaseActivity implements ProgressListener {

    private static String TAG = AlbumManageAccessActivity.class.getSimpleName();

    /**
     * False until the first successful download builds the adapter and click listener; after that,
     * downloads only replace the adapter's rows.
     */
    private boolean listPopulated = false;
    private ListView listView;
    private UserAlbumManagerAdapter adapter;
    private AlbumsSharingModel albumsSharingModel;

    /**
     * Keeps the row chosen in onItemAction so onPositiveAction can revoke that user's access once
     * the dialog is confirmed.
     */
    private UserModel selectedUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.album_manage_access);
        setActionButtons(-1, -1, -1);
        hideView(R.id.header_ic_drawer, false);
        UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.header_title), 1);
        setHeaderTitle(getString(R.string.manage_access).toUpperCase());
        listView = (ListView) findViewById(R.id.album_listview);
        albumsSharingModel = ApplicationModel.getInstance().getAlbumsSharingModel();
        // The model is shared through ApplicationModel, so it is reset here before the download
        // refills it.
        albumsSharingModel.reset();

        onRegistered();
        AnalyticsTracker.getInstance(getApplication(), this).trackView("album_manage_access");
    }

    private void onRegistered() {
        setHeaderProgressVisible(true);
        showProgress((CharSequence) getString(R.string.downloading), true);
        // This activity is passed as the progress listener, so the result arrives through
        // onDocumentReady or onDocumentError. Every reload path calls this same method.
        DocumentController.getInstance().parseDocument(this, this, "mypage/private_sharing/lists/shared", new AlbumsSharingParser(albumsSharingModel, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.releaseBitmaps();
        }
    }


    private void populateAlbumUsers() {
        listPopulated = true;
        // Copies the shared users so that the rows added below do not go into the model's own
        // list. If any share is pending, one blank user flagged as pending comes next, then the
        // pending users follow. With 2 shared and 3 pending this gives 6 rows, with the flagged
        // row at index 2.
        List<UserModel> users = new ArrayList<UserModel>(albumsSharingModel.getAlbumShared());
        String photosPath = albumsSharingModel.getPhotosPath();
        if (albumsSharingModel.hasAlbumSharePending()) {
            UserModel userModel = new UserModel();
            userModel.setSharePending(true);
            users.add(userModel);
        }
        for (UserModel shared : albumsSharingModel.getAlbumSharePending()) {
            users.add(shared);
        }
        adapter = new UserAlbumManagerAdapter(this, users, photosPath, this);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps whose position falls outside the adapter's current rows.
                if (position < adapter.getUsers().size()) {
                    if (adapter.getUsers().get(position).isSharePending()) {
                        // Tag 27 tells onPositiveAction to open the upgrade screen.
                        showDialog(27,
                                getString(R.string.become_a_vip),
                                getString(R.string.become_a_vip_body),
                                getString(R.string.upgrade),
                                getString(R.string.no_thanks));
                    } else {
                        openMemberProfile(adapter.getUsers().get(position), albumsSharingModel);
                    }
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code used for the upgrade screen, so coming back from it reloads the
        // list.
        if (requestCode == 13) {
            onRegistered();
        }
    }

    /**
     * Builds the rows in the same order as populateAlbumUsers but keeps the existing adapter. If
     * no adapter exists yet, nothing is shown.
     */
    private void refreshAlbumUsers() {
        List<UserModel> users = new ArrayList<UserModel>(albumsSharingModel.getAlbumShared());
        if (albumsSharingModel.hasAlbumSharePending()) {
            UserModel userModel = new UserModel();
            userModel.setSharePending(true);
            users.add(userModel);
        }
        for (UserModel shared : albumsSharingModel.getAlbumSharePending()) {
            users.add(shared);
        }
        if (adapter != null) {
            adapter.setUsers(users);
        }
    }

    @Override
    public void onItemAction(int actionName, int position) {
        if (actionName == R.id.album_access_btn) {
            // A position past the end of the current rows is ignored, so selectedUser keeps its
            // earlier value.
            if (adapter.getUsers().size() > position) {
                selectedUser = adapter.getUsers().get(position);
                showDialog(25,
                        getString(R.string.revoke_access),
                        selectedUser.getProfileName() + " " + getString(R.string.album_access_revoke_body),
                        getString(R.string.revoke),
                        getString(R.string.cancel));
            }
        }
    }


    @Override
    protected void onPositiveAction(int tag) {
        if (tag == 25) {
            // Passing false turns off private sharing for the chosen user. The list reloads when
            // onPrivateSharingUpdated is called.
            updatePrivateSharing(selectedUser.getId(), false);
        } else if (tag == 27) {
            openActivityForResult(PremiumUpgradeActivity.class, 13, null);
        }
    }

    @Override
    protected void onPrivateSharingUpdated(boolean privateSharing) {
        onRegistered();
    }


    @Override
    public void onDocumentError(final String url, final Exception e) {
        Log.e(TAG, "handleDocumentParseError " + url);
        e.printStackTrace();
        // The UI work is posted to the UI thread because this callback is not assumed to run on
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                setHeaderProgressVisible(false);
                showErrorDialog(e);

            }
        });
    }

    @Override
    public void onDocumentReady(String url) {
        Log.d(TAG, "handleDocumentParsed ");
        Log.i(TAG, "Users: " + albumsSharingModel.getAlbumShared().size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumsSharingModel.setHasBeenDownloaded(true);
                hideProgressDialog();
                setHeaderProgressVisible(false);
                // The first result builds the adapter and click listener. Later reloads, after an
                // upgrade or a revoke, only replace its rows.
                if (!listPopulated) {
                    populateAlbumUsers();
                } else {
                    refreshAlbumUsers();
                }
            }
        });
    }
}
