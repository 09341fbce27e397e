/*
 * Shows the member's received shared albums and the photos and videos saved in the app's external
 * archive folders, as three tabs on one screen. Building the view starts the download of the
 * received list. When storage access is available, it also scans both archive folders into grid
 * adapters. Server replies come back through onDocumentReady or onDocumentError, which run on the
 * UI thread, close the progress indicator, and then either build the album grid once or refresh it
 * later. Tapping a user who is not yet complete fetches that user first, and onDocumentReady
 * finishes the same open-or-alert decision. An authorisation failure calls logoutUser and tries
 * auto-login before reloading the list.
 */
package com.sellalin.playboytvchat.user_managment.albums;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.base.BaseFragment;
import com.sellalin.playboytvchat.controller.AlbumsSharingParser;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ErrorParser;
import com.sellalin.playboytvchat.controller.UserGiftsParser;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.login.AutoLoginController;
import com.sellalin.playboytvchat.media_viewer.PhotosLocalViewerActivity;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.AlbumsSharingModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ListItem;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.access.AccessDataHelper;
import com.sellalin.playboytvchat.permission.PermissionUtil;
import com.sellalin.playboytvchat.permission.StateListener;
import com.sellalin.playboytvchat.ui.ArchiveMediaAdapter;
import com.sellalin.playboytvchat.ui.menu.ConfirmDialog;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentMyAlbums extends BaseFragment implements ProgressListener, ConfirmDialog.ConfirmDialogCallback {

    /**
     * Stays null until the first received-list reply reaches showAlbums, which is why
     * updateEmptyState, updateAlbums and onDestroy all check it.
     */
    private AlbumsUnlockedAdapter albumsAdapter;
    /**
     * The application-wide sharing model. The parser built in loadReceivedAlbums fills it, and
     * showAlbums, updateAlbums and both profile-open paths read it.
     */
    private AlbumsSharingModel albumsSharingModel;

    /**
     * Kept so onDocumentReady can ask whether a reply required authorisation. It is null until
     * loadReceivedAlbums first runs.
     */
    private ErrorParser receivedAlbumsRequest;

    /**
     * Set by showAlbums. The first received-list reply builds the grid, and any later reply, such
     * as one after re-login, only hands the new user list to the existing adapter.
     */
    private boolean albumsLoaded = false;

    private Button albumTabUnlocked, albumTabSavedPhotos, albumTabSavedVideos;
    /**
     * The user whose data loadUserAlbum requested. onDocumentReady reads it when a reply whose URL
     * contains "user/" arrives.
     */
    private UserModel selectedUser;
    private GridView albumGridView;
    private GridView archivePicsGridView, archiveVideosGridView;

    /**
     * Both adapters are replaced on every loadPhotos or loadVideos call and are null before the
     * first scan.
     */
    private ArchiveMediaAdapter photosAdapter, videosAdapter;
    /**
     * Absolute file path picked in onItemAction and deleted when dialog 26 is confirmed. It is
     * only overwritten when the chosen position is inside the visible adapter's list.
     */
    private String pendingDeletePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model is reset before any request is made, so the parser fills it from an empty
        // state each time the fragment is created.
        albumsSharingModel = ApplicationModel.getInstance().getAlbumsSharingModel();
        albumsSharingModel.reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentMyAlbums", "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.my_albums, container, false);
        bindViews(view);

        return view;
    }

    /**
     * Binds the views, wires the three tabs, decides when the archive folders are scanned, and
     * starts the received-albums download. It runs once per created view, and root is captured by
     * the tab listeners for updateEmptyState.
     */
    private void bindViews(final View root) {
        final TextView title = root.findViewById(R.id.header_title);
        UiUtils.setTextViewFont(getHostActivity(), title, 1);

        final TextView emptyTitle = root.findViewById(R.id.album_empty_title);
        UiUtils.setTextViewFont(getHostActivity(), emptyTitle, 0);

        final TextView emptyBody = root.findViewById(R.id.album_empty_body);
        UiUtils.setTextViewFont(getHostActivity(), emptyBody, 0);

        albumGridView = root.findViewById(R.id.album_gridview);

        albumTabUnlocked = root.findViewById(R.id.album_tab_unlocked);
        archivePicsGridView = root.findViewById(R.id.archive_pics_gridview);
        archiveVideosGridView = root.findViewById(R.id.archive_videos_gridview);

        albumTabSavedPhotos = root.findViewById(R.id.album_tab_saved_photos);
        albumTabSavedVideos = root.findViewById(R.id.album_tab_saved_videos);

        UiUtils.setTextViewFont(getHostActivity(), albumTabUnlocked, 0);
        UiUtils.setTextViewFont(getHostActivity(), albumTabSavedPhotos, 0);
        UiUtils.setTextViewFont(getHostActivity(), albumTabSavedVideos, 0);

        // The unlocked tab starts selected, to match the album grid being the visible one.
        albumTabUnlocked.setSelected(true);

        albumGridView.setVisibility(View.VISIBLE);

        // With storage access already present, both folders are scanned at once.
        // requestStoragePermission2 is still called afterwards. If its listener then reports the
        // grant through onDisable, both folders are scanned again and both adapters are replaced.
        if (!PermissionUtil.INSTANCE.needsStoragePermission(getHostActivity())) {
            // Permission already granted
            loadPhotos();
            loadVideos();
        }
        requestStoragePermission2();

        albumTabUnlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the tab that is already active does nothing. Otherwise the three flags
                // are set so exactly one tab is selected, and cursor 1 switches to the
                // unlocked-albums grid.
                if (!albumTabUnlocked.isSelected()) {

                    albumTabUnlocked.setSelected(true);
                    albumTabSavedPhotos.setSelected(false);
                    albumTabSavedVideos.setSelected(false);

                    updateEmptyState(root, 1);

                }

            }
        });

        albumTabSavedPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same pattern as the unlocked tab, with cursor 2 for saved photos.
                if (!albumTabSavedPhotos.isSelected()) {

                    albumTabSavedPhotos.setSelected(true);
                    albumTabSavedVideos.setSelected(false);
                    albumTabUnlocked.setSelected(false);

                    updateEmptyState(root, 2);

                }

            }
        });

        albumTabSavedVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same pattern, with cursor 3 for saved videos.
                if (!albumTabSavedVideos.isSelected()) {

                    albumTabSavedVideos.setSelected(true);
                    albumTabSavedPhotos.setSelected(false);
                    albumTabUnlocked.setSelected(false);

                    updateEmptyState(root, 3);

                }

            }
        });

        // The progress indicator is closed by hideProgressDialog in onDocumentReady or in
        // onDocumentError.
        showProgress(getString(R.string.downloading), true);

        // The reply reaches onDocumentReady or onDocumentError, because this fragment is passed as
        // the listener.
        loadReceivedAlbums();

        AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("my_albums");
    }

    /**
     * Maps each state that PermissionUtil reports to an action. onShow asks through the inherited
     * requestStoragePermission, onHide and onEnable show the explanation or settings dialog, and
     * onDisable scans both folders.
     */
    private void requestStoragePermission2() {

        PermissionUtil.INSTANCE.requestStoragePermission(
                this.getHostActivity(),
                new StateListener() {

                    @Override
                    public void onShow() {
                        Log.e("FragmentMyAlbums", "WriteExternal:onNeedPermission");
                        requestStoragePermission();
                    }

                    @Override
                    public void onHide() {
                        // Shows explanation because user has previously denied this
                        Log.e("FragmentMyAlbums", "WriteExternal:onPermissionPreviouslyDenied");
                        // Request code 38 marks the explanation dialog, and 39 marks the
                        // go-to-settings dialog, when either reports back through onConfirm or
                        // onCancel.
                        final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(38);
                        builder.setTitle(getString(R.string.camera))
                                .setMessage(getString(R.string.write_external_permission_explained))
                                .setPositiveText(getString(R.string.grant))
                                .setNegativeText(getString(R.string.close));

                        final ConfirmDialog confirmDialog = new ConfirmDialog(builder, FragmentMyAlbums.this);
                        confirmDialog.show(getHostActivity());
                    }

                    @Override
                    public void onEnable() {
                        // Denied with never ask again
                        Log.e("FragmentMyAlbums", "WriteExternal:onPermissionDisabled");
                        final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(39);
                        builder.setTitle(getString(R.string.camera))
                                .setMessage(getString(R.string.write_external_permission_go_to_settings))
                                .setPositiveText(getString(R.string.settings))
                                .setNegativeText(getString(R.string.close));

                        final ConfirmDialog confirmDialog = new ConfirmDialog(builder, FragmentMyAlbums.this);
                        confirmDialog.show(getHostActivity());
                    }

                    @Override
                    public void onDisable() {
                        //Granted
                        Log.e("FragmentMyAlbums", "WriteExternal:onPermissionGranted");
                        loadPhotos();
                        loadVideos();

                    }
                }
        );
    }

    /**
     * Nothing is loaded here, so both archive grids keep whatever adapters they already have, or
     * none.
     */
    @Override
    public void onStoragePermissionDenied() {

    }

    /**
     * Scans both folders once the grant arrives through the base callback. It is the same work as
     * the onDisable branch of the listener.
     */
    @Override
    public void onStoragePermissionGranted() {
        loadPhotos();
        loadVideos();
    }

    @Override
    public void onConfirm(int requestCode) {

    }

    @Override
    public void onCancel(int requestCode) {

    }

    /**
     * cursor 1, 2 and 3 select unlocked albums, saved photos and saved videos. Any other value
     * changes nothing. Each case shows one grid, hides the other two and sets the empty-state
     * texts. The empty view is shown only when the matching adapter exists and has no entries.
     */
    private void updateEmptyState(View root, int cursor) {
        final TextView emptyTitle = root.findViewById(R.id.album_empty_title);
        final TextView emptyBody = root.findViewById(R.id.album_empty_body);

        if (cursor == 1) {
            // Unlocked albums
            showView(root, R.id.album_gridview, true);
            hideView(root, R.id.archive_videos_gridview, true);
            hideView(root, R.id.archive_pics_gridview, true);

            emptyTitle.setText(getString(R.string.no_received_albums));
            emptyBody.setText(getString(R.string.no_received_albums_body));

            // With no album adapter yet, because no reply has arrived, the empty view keeps its
            // current visibility.
            if (albumsAdapter != null) {
                if (albumsAdapter.getUsers().size() > 0) {
                    hideView(root, R.id.album_empty_view, false);
                } else {
                    showView(root, R.id.album_empty_view, false);
                }
            }
        } else if (cursor == 2) {
            // Saved photos
            hideView(root, R.id.album_gridview, true);
            hideView(root, R.id.archive_videos_gridview, true);
            showView(root, R.id.archive_pics_gridview, true);

            emptyTitle.setText(getString(R.string.no_saved_photos));
            emptyBody.setText(getString(R.string.no_saved_photos_body));

            // Null handling differs from cursor 1. If photosAdapter is null, the first operand is
            // false, so the else branch hides the empty view.
            if (photosAdapter != null && photosAdapter.getItems().size() == 0) {
                showView(root, R.id.album_empty_view, false);
            } else {
                hideView(root, R.id.album_empty_view, false);
            }

        } else if (cursor == 3) {
            // Saved videos
            hideView(root, R.id.album_gridview, true);
            showView(root, R.id.archive_videos_gridview, true);
            hideView(root, R.id.archive_pics_gridview, true);

            emptyTitle.setText(getString(R.string.no_saved_videos));
            emptyBody.setText(getString(R.string.no_saved_videos_body));

            if (videosAdapter != null && videosAdapter.getItems().size() == 0) {
                showView(root, R.id.album_empty_view, false);
            } else {
                hideView(root, R.id.album_empty_view, false);
            }
        }

    }

    /**
     * Each adapter may never have been created, for example with no reply or no storage access,
     * hence the null checks before freeing their resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (albumsAdapter != null) {
            albumsAdapter.recycleBitmaps();
        }

        if (photosAdapter != null) {
            photosAdapter.release();
        }

        if (videosAdapter != null) {
            videosAdapter.release();
        }
    }

    private void loadReceivedAlbums() {
        // AlbumsSharingParser writes into albumsSharingModel, and the ErrorParser wrapper is kept
        // in a field so onDocumentReady can call isAuthorisationRequired on it.
        receivedAlbumsRequest = new ErrorParser(new AlbumsSharingParser(albumsSharingModel, false));
        // onDocumentReady recognises this reply by the substring
        // "mypage/private_sharing/lists/received". That path does not contain "user/", so it never
        // enters the user branch.
        DocumentController.getInstance().parseDocument(getHostActivity(), this, "mypage/private_sharing/lists/received", receivedAlbumsRequest);
    }

    private void showAlbums() {
        // Set first so any later received-list reply goes to updateAlbums instead of rebuilding
        // the grid.
        albumsLoaded = true;

        final List<UserModel> tempList = albumsSharingModel.getAlbumGranted();
        final String albumsSharingPhotosDirPath = albumsSharingModel.getPhotosPath();

        albumsAdapter = new AlbumsUnlockedAdapter(getHostActivity(), tempList, albumsSharingPhotosDirPath);

        final GridView albumGridView = this.albumGridView;
        albumGridView.setAdapter(albumsAdapter);
        albumGridView.setVisibility(View.VISIBLE);

        albumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
                // Ignores positions past the end of the user list. Complete users are decided
                // here, and incomplete ones are fetched first.
                if (pos < albumsAdapter.getUsers().size()) {
                    final UserModel tempUser = albumsAdapter.getUsers().get(pos);

                    // A complete user with granted access opens the profile. Otherwise an error
                    // alert with request code -1 names the user. An incomplete user goes through
                    // loadUserAlbum, and onDocumentReady repeats this decision.
                    if (tempUser.isComplete()) {

                        if (tempUser.hasGrantedAccess()) {
                            FragmentMyAlbums.this.openMemberProfileWithFlag(tempUser, albumsSharingModel, false);
                        } else {
                            String alert = getString(R.string.album_access_user_sharing_reached);

                            // The "--username--" placeholder is replaced only when the string
                            // contains it, so a text without it is shown as is.
                            if (alert.contains("--username--")) {
                                alert = alert.replace("--username--", tempUser.getProfileName());
                            }

                            FragmentMyAlbums.this.showAlertDialog(-1, getString(R.string.error), alert, getString(R.string.close), null);
                        }
                    } else {
                        FragmentMyAlbums.this.loadUserAlbum(tempUser);
                    }
                }
            }
        });

        albumsAdapter.notifyDataSetChanged();
        // The fragment itself is the scroll listener; that interface reaches it through its
        // supertypes.
        this.albumGridView.setOnScrollListener(this);

        // The empty view shows for zero granted users and hides otherwise, whichever tab is
        // active.
        if (tempList.size() == 0) {
            showView(getView(), R.id.album_empty_view, false);
        } else {
            hideView(getView(), R.id.album_empty_view, false);
        }

        Log.e("FragmentMyAlbums", "TempList " + tempList.size());
    }

    private void loadUserAlbum(final UserModel user) {
        // Stored before the request because onDocumentReady reads it when the reply arrives.
        selectedUser = user;
        String downLoadMessage = FragmentMyAlbums.this.getString(R.string.downloading_x_info);

        if (downLoadMessage.contains("--username--")) {
            downLoadMessage = downLoadMessage.replace("--username--", selectedUser.getProfileName());
        }

        showProgress(downLoadMessage, false);
        // The URL is "user/" followed by the id, so an id of 42 gives "user/42". That matches only
        // the user branch of onDocumentReady.
        DocumentController.getInstance().parseDocument(this.getHostActivity(), this, "user/" + selectedUser.getId(), new UserGiftsParser(ApplicationModel.getInstance().getDataModel(), selectedUser, true));
    }

    private void updateAlbums() {
        final List<UserModel> tempList = albumsSharingModel.getAlbumGranted();

        // Before showAlbums has run there is no adapter, and the fresh list is simply not applied.
        if (albumsAdapter != null) {
            albumsAdapter.setUsers(tempList);
        }
    }

    /**
     * 26 is the delete confirmation raised by onItemAction. 25 and every other code do
     * nothing.
     */
    @Override
    protected void onAlertPositive(final int requestCode) {
        switch (requestCode) {
            case 25:
                break;

            case 26:
                // A null path means no item was chosen. File.delete returns false when the file is
                // not removed, and then neither the refresh nor the toast happens.
                if (pendingDeletePath != null) {
                    File file = new File(pendingDeletePath);
                    boolean deleted = file.delete();
                    if (deleted) {
                        refreshViews();
                        showToast(getString(R.string.deleted), Toast.LENGTH_SHORT);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Frees both adapters and rescans both folders. Deleting one photo therefore rebuilds the
     * videos adapter too, and the grids get new adapters and click listeners.
     */
    private void refreshViews() {
        Log.d("FragmentMyAlbums", "refreshViews");

        if (photosAdapter != null) {
            photosAdapter.release();
        }

        if (videosAdapter != null) {
            videosAdapter.release();
        }

        loadPhotos();
        loadVideos();
    }

    /**
     * The visible grid decides which list the position refers to. When the photo grid is visible,
     * the photos adapter is used. In every other case, including when the album grid is showing,
     * the videos adapter is used. The subtitle holds the absolute path that loadPhotos or
     * loadVideos stored.
     */
    @Override
    public void onItemAction(int menu_id, int position) {
        if (menu_id == R.id.archive_media_item_delete) {
            if (archivePicsGridView.getVisibility() == View.VISIBLE) {
                if (photosAdapter.getItems().size() > position) {
                    pendingDeletePath = photosAdapter.getItems().get(position).getSubtitle();
                }

                showAlertDialog(26, getString(R.string.app_name),
                        getString(R.string.archive_delete_photo_confirmation),
                        getString(R.string.yes), getString(R.string.cancel));
            } else {
                if (videosAdapter.getItems().size() > position) {
                    pendingDeletePath = videosAdapter.getItems().get(position).getSubtitle();
                }

                showAlertDialog(26, getString(R.string.app_name),
                        getString(R.string.archive_delete_video_confirmation),
                        getString(R.string.yes), getString(R.string.cancel));
            }
        }
    }

    /**
     * Builds the photo list from the archive photos folder under the configured external
     * directory. Any exception while getting the folder leaves file null, which still yields an
     * adapter, but with no items.
     */
    private void loadPhotos() {
        File file = null;
        try {
            file = ExternalStorageUtils.getOrCreateExternalDir((getString(R.string.sdcard_directory_path) + "/archive/photos"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ListItem> items = new ArrayList<>();

        if (file != null && file.exists()) {
            // File.list returns null when the folder cannot be read, and that case is treated as
            // an empty folder.
            String[] fileList = file.list();
            if (fileList == null) {
                fileList = new String[0];
            }

            for (String filename : fileList) {
                Log.i("FragmentMyAlbums", "file " + filename);
                ListItem item = new ListItem();
                item.setSubtitle(file.getAbsolutePath() + "/" + filename);
                item.setSelected(true);

                // The title is the text before the first "_photo". "abc_photo1.jpg" splits into
                // ["abc", "1.jpg"], giving "abc", and a name without "_photo" keeps the whole file
                // name. A file named exactly "_photo" splits into a zero-length array because
                // trailing empty strings are dropped, so it takes the else branch.
                String[] arr = filename.split("_photo");

                if (arr.length > 0) {
                    item.setTitle(arr[0]);
                } else {
                    item.setTitle("");
                }

                items.add(item);
            }
        } else {
            Log.e("FragmentMyAlbums", "File is NULL");
        }

        photosAdapter = new ArchiveMediaAdapter(getHostActivity(), items, true, this);
        archivePicsGridView.setAdapter(photosAdapter);

        archivePicsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The viewer receives every photo path under "DATA" and the tapped index under
                // "PHOTO_CHOOSER", so it can page through the whole folder.
                if (photosAdapter.getItems().size() > position) {
                    Bundle data = new Bundle();
                    data.putStringArrayList("DATA", photosAdapter.getPaths());
                    data.putInt("PHOTO_CHOOSER", position);

                    openActivity(PhotosLocalViewerActivity.class, data);
                }
            }
        });
    }

    /**
     * Same scan as loadPhotos, for the archive videos folder. Items are marked unselected, and
     * titles are cut at "_video".
     */
    private void loadVideos() {
        File file = null;
        try {
            file = ExternalStorageUtils.getOrCreateExternalDir((getString(R.string.sdcard_directory_path) + "/archive/videos"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ListItem> items = new ArrayList<>();

        if (file != null && file.exists()) {
            String[] fileList = file.list();
            if (fileList == null) {
                fileList = new String[0];
            }

            for (String filename : fileList) {
                Log.i("FragmentMyAlbums", "file " + filename);

                ListItem item = new ListItem();
                item.setSubtitle(file.getAbsolutePath() + "/" + filename);
                item.setSelected(false);

                String[] arr = filename.split("_video");

                if (arr.length > 0) {
                    item.setTitle(arr[0]);
                } else {
                    item.setTitle("");
                }

                items.add(item);
            }
        } else {
            Log.e("FragmentMyAlbums", "File is NULL");
        }

        videosAdapter = new ArchiveMediaAdapter(getHostActivity(), items, false, this);
        archiveVideosGridView.setAdapter(videosAdapter);

        archiveVideosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped file's absolute path is passed, under "FILENAME".
                if (videosAdapter.getItems().size() > position) {
                    String filename = videosAdapter.getItems().get(position).getSubtitle();
                    Log.e("FragmentMyAlbums", "Video filename: " + filename);

                    Bundle data = new Bundle();
                    data.putString("FILENAME", filename);

                    openActivity(VideoPlaybackActivity.class, data);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands every result code to AutoLoginController. 41 is the code that onLoginAttempt uses
        // to open the login screen.
        AutoLoginController.INSTANCE.handleLoginResult(requestCode);
    }

    public void handleAuthorisationException() {
        Log.e("FragmentMyAlbums", "onAuthorisationException");
        // runOnUiThread runs reauthenticate at once when already on the UI thread, as it is from
        // the document callbacks, and posts it otherwise.
        this.getHostActivity().runOnUiThread(this::reauthenticate);
    }

    /**
     * After logoutUser, the access check decides the path. With access allowed, auto-login is
     * tried, and success reloads the received list, which goes to updateAlbums if the grid already
     * exists. Login failure, or no access at all, restarts the launcher and finishes the host
     * activity.
     */
    private void reauthenticate() {
        logoutUser();
        final boolean autoLoginRequired = AccessDataHelper.getAccessManager(getHostActivity()).isAccessAllowed();

        if (autoLoginRequired) {
            AutoLoginController.INSTANCE.attemptAutoLogin(getContext(), new AutoLoginController.AutoLoginListener() {
                @Override
                public void onLoginSuccess() {
                    loadReceivedAlbums();
                }

                @Override
                public void onLoginFailed() {
                    restartLauncher(true);
                    getHostActivity().finish();
                }

                @Override
                public void onLoginAttempt() {
                    openActivityForResult(AutoLoginActivity.class, 41, null);
                }
            });
        } else {
            restartLauncher(true);
            getHostActivity().finish();
        }
    }

    @Override
    public void onDocumentError(String url, Exception exception) {
        Log.e("FragmentMyAlbums", "handleParseError " + url);
        // Checked again inside the runnable, because the fragment can be detached between posting
        // and running.
        if (!isAdded()) {
            return;
        }
        getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) return;
                hideProgressDialog();

                // An authentication failure starts re-authentication. The connection alert with
                // code 10 is shown in either case.
                if (exception != null && exception instanceof AuthenticationException) {
                    handleAuthorisationException();
                }

                showAlertDialog(10, getString(R.string.error), getString(R.string.unable_to_connect),
                        getString(R.string.ok), null);
            }
        });
    }

    @Override
    public void onDocumentReady(final String url) {
        Log.d("FragmentMyAlbums", "handleDocumentParsed ");

        // A response that arrives after the fragment is detached is dropped here, before anything
        // touches the host activity or string resources, and again when the runnable runs (the
        // member may have left the screen meanwhile).
        if (!isAdded()) {
            return;
        }

        getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) return;
                hideProgressDialog();

                // The check uses the received-list request whatever the URL is, so it also applies
                // to "user/" replies.
                if (receivedAlbumsRequest != null && receivedAlbumsRequest.isAuthorisationRequired()) {
                    handleAuthorisationException();
                    return;
                }

                Log.i("FragmentMyAlbums", "Users: " + albumsSharingModel.getAlbumGranted().size());

                // The first received-list reply builds the grid, and later replies only swap the
                // user list.
                if (url.contains("mypage/private_sharing/lists/received")) {
                    if (!albumsLoaded) {
                        showAlbums();
                    } else {
                        updateAlbums();
                    }

                }

                if (url.contains("user/")) {
                    // Users that loadUserAlbum just fetched now get the same open-or-alert
                    // decision as complete users in the grid click handler.
                    if (selectedUser != null) {
                        if (selectedUser.hasGrantedAccess()) {
                            FragmentMyAlbums.this.openMemberProfileWithFlag(selectedUser, albumsSharingModel, false);
                        } else {
                            String alert = getString(R.string.album_access_user_sharing_reached);

                            if (alert.contains("--username--")) {
                                alert = alert.replace("--username--", selectedUser.getProfileName());
                            }

                            showAlertDialog(-1, getString(R.string.error), alert, getString(R.string.close), null);
                        }
                    }
                }
            }
        });
    }
}
