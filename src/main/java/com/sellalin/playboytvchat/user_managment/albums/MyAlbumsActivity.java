/*
 * Screen with three tabs: users who unlocked albums (from the received private-sharing list), and
 * photos and videos saved under the external archive directories. onCreate builds both archive
 * grids from disk at once. It then shows a progress dialog and requests the received list through
 * DocumentController. onDocumentReady routes each result by its document path, and its handlers
 * run on the UI thread via runOnUiThread. The received list creates the album grid the first time
 * and refreshes it after that. A "user/" result opens the profile of the currentUser stored by
 * openUserAlbums. Deleting goes through three steps: onItemAction stores a path and asks for
 * confirmation, then confirmation code 26 deletes the file, and refreshViews rebuilds both archive
 * adapters.
 */
package com.sellalin.playboytvchat.user_managment.albums;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.controller.AlbumsSharingParser;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.UserGiftsParser;
import com.sellalin.playboytvchat.media_viewer.PhotosLocalViewerActivity;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.AlbumsSharingModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ListItem;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.ArchiveMediaAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.BaseVideoCall;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyAlbumsActivity extends BaseVideoCall implements ProgressListener{
	
	private AlbumsSharingModel albumsSharingModel;
	private GridView albumGrid;
	private GridView archivePicsGrid,archiveVideosGrid;
	private AlbumsUnlockedAdapter albumsAdapter;
	private ArchiveMediaAdapter archivePicsAdapter,archiveVideosAdapter;
	private Button unlockedTab,savedPhotosTab,savedVideosTab;
	private UserModel currentUser;
	/**
	 * Carries the file path from the delete request in onItemAction to the confirmation handled in
	 * onPositiveAction.
	 */
	private String pendingDeletePath;
	/**
	 * Tells the first arrival of the received list, which builds the adapter, apart from later
	 * ones, which only call setUsers.
	 */
	private boolean albumsLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyAlbumsActivity", "onCreate");
		// When this returns true, setup stops here and none of the views or fields below are set.
		if( relaunchIfDead()) {
			return;
		}
		prepareWindow();
		setContentView(R.layout.my_albums);
		albumsSharingModel = ApplicationModel.getInstance().getAlbumsSharingModel();
		// The model is the shared ApplicationModel instance, and it is reset before the request
		// that fills it.
		albumsSharingModel.reset();
		setActionButtons(-1, -1, -1);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.header_title), 1);
		setHeaderTitle(getString(R.string.unlocked_albums));
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.album_empty_title), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView)findViewById(R.id.album_empty_body), Typeface.NORMAL);
		
		albumGrid = (GridView)findViewById(R.id.album_gridview);
		unlockedTab = (Button)findViewById(R.id.album_tab_unlocked);
		archivePicsGrid = (GridView)findViewById(R.id.archive_pics_gridview);
		archiveVideosGrid = (GridView)findViewById(R.id.archive_videos_gridview);
		savedPhotosTab = (Button)findViewById(R.id.album_tab_saved_photos);
		savedVideosTab = (Button)findViewById(R.id.album_tab_saved_videos);
		UiUtils.setButtonFont(this, unlockedTab, Typeface.NORMAL);
		UiUtils.setButtonFont(this, savedPhotosTab, Typeface.NORMAL);
		UiUtils.setButtonFont(this, savedVideosTab, Typeface.NORMAL);
		
		unlockedTab.setSelected(true);
		albumGrid.setVisibility(View.VISIBLE);
		// The archive grids come from local files and are ready now; only the album grid waits for
		// the network document.
		loadArchivedPhotos();
		loadArchivedVideos();
		unlockedTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab handler ignores a click on its own selected tab, selects itself and
				// deselects the other two, so exactly one tab stays selected. showTab receives 1,
				// 2 or 3.
				if( !unlockedTab.isSelected()) {
					unlockedTab.setSelected(true);
					savedPhotosTab.setSelected(false);
					savedVideosTab.setSelected(false);
					showTab(1);
				}
			}
		});
		savedPhotosTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !savedPhotosTab.isSelected()) {
					savedPhotosTab.setSelected(true);
					savedVideosTab.setSelected(false);
					unlockedTab.setSelected(false);
					showTab(2);
				}
			}
		});
		savedVideosTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !savedVideosTab.isSelected()) {
					savedVideosTab.setSelected(true);
					savedPhotosTab.setSelected(false);
					unlockedTab.setSelected(false);
					showTab(3);
				}
			}
		});
		
		// onDocumentReady or onDocumentError hides this with hideProgressDialog.
		showProgress((CharSequence) getString(R.string.downloading), true);
		onRegistered();
		AnalyticsTracker.getInstance(getApplication(), this).trackView("my_albums");
	}
	
	/**
	 * All three tabs share one empty view and swap its texts. On an archive tab, the edit action
	 * button is shown unless that tab's adapter has no items. For example, tab 2 with 0 saved
	 * photos shows no buttons and the empty view, while 4 saved photos give the edit icon and hide
	 * the empty view. On tab 1, a null albumsAdapter (list not yet loaded) leaves the empty view's
	 * visibility unchanged.
	 */
	private void showTab( int tab) {
		TextView t1 = (TextView) findViewById(R.id.album_empty_title);
		TextView t2 = (TextView) findViewById(R.id.album_empty_body);
		
		if( tab == 1) {
			showView(R.id.album_gridview, true);
			hideView(R.id.archive_videos_gridview, true);
			hideView(R.id.archive_pics_gridview, true);
			
			setActionButtons(-1, -1, -1);
			t1.setText(getString(R.string.no_received_albums));
			t2.setText(getString(R.string.no_received_albums_body));
			
			if( albumsAdapter != null) {
				if( albumsAdapter.getUsers().size() > 0) {
					hideView(R.id.album_empty_view, false);
				}
				else {
					showView(R.id.album_empty_view, false);
				}
			}
		}
		else if( tab == 2) {
			hideView(R.id.album_gridview, true);
			hideView(R.id.archive_videos_gridview, true);
			showView(R.id.archive_pics_gridview, true);
			t1.setText(getString(R.string.no_saved_photos));
			t2.setText(getString(R.string.no_saved_photos_body));
			
			// A null adapter falls into the else branch and gets the edit button.
			if( archivePicsAdapter != null && archivePicsAdapter.getItems().size() == 0) {
				setActionButtons(-1, -1, -1);
				showView(R.id.album_empty_view, false);
			}
			else {
				setActionButtons(R.drawable.ic_menu_edit, -1, -1);
				hideView(R.id.album_empty_view, false);
			}
		}
		else if( tab == 3) {
			hideView(R.id.album_gridview, true);
			showView(R.id.archive_videos_gridview, true);
			hideView(R.id.archive_pics_gridview, true);
			t1.setText(getString(R.string.no_saved_videos));
			t2.setText(getString(R.string.no_saved_videos_body));
			if( archiveVideosAdapter != null && archiveVideosAdapter.getItems().size() == 0) {
				setActionButtons(-1, -1, -1);
				showView(R.id.album_empty_view, false);
			}
			else {
				setActionButtons(R.drawable.ic_menu_edit, -1, -1);
				hideView(R.id.album_empty_view, false);
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( albumsAdapter != null) {
			albumsAdapter.recycleBitmaps();
		}
		if( archivePicsAdapter != null) {
			archivePicsAdapter.release();
		}
		if( archiveVideosAdapter != null) {
			archiveVideosAdapter.release();
		}
	}
	
	private void onRegistered() {
        setHeaderProgressVisible(true);
        // This path string is also what onDocumentReady matches with contains to route the result.
        DocumentController.getInstance().parseDocument(this, this, "mypage/private_sharing/lists/received",new AlbumsSharingParser(albumsSharingModel,false));
	}
	
	
	/**
	 * Called only for the first received list; albumsLoaded is set first so later results go to
	 * refreshAlbumGrid.
	 */
	private void populateAlbumGrid() {
		albumsLoaded = true;
		List<UserModel> l = albumsSharingModel.getAlbumGranted();
		String p = albumsSharingModel.getPhotosPath();
		albumsAdapter = new AlbumsUnlockedAdapter(this, l,p);
		
		//Set adapter to GridView
		albumGrid.setAdapter(albumsAdapter);
		albumGrid.setVisibility(View.VISIBLE);
		albumGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if( position < albumsAdapter.getUsers().size()) {
					UserModel u = albumsAdapter.getUsers().get(position);
					// A complete user with granted access opens the profile. A complete user
					// without it gets an error dialog naming them. An incomplete user is fetched
					// first through openUserAlbums, and onDocumentReady then makes the same access
					// decision.
					if( u.isComplete()) {
						if( u.hasGrantedAccess()) {
							openMemberProfile(u,albumsSharingModel);
						}
						else {
							String msg = getString(R.string.album_access_user_sharing_reached);
							if( msg.contains("--username--")) {
								msg = msg.replace("--username--", u.getProfileName());
							}
							showDialog(-1, getString(R.string.error), msg, getString(R.string.close), null);
						}
					}
					else {
						openUserAlbums(u);
					}
				}
			}
		});
		albumsAdapter.notifyDataSetChanged();
		this.albumGrid.setOnScrollListener(this);
		// Empty-view visibility follows the list size. For example, 0 users show it and 5 hide it.
		if( l.size() == 0){
			showView(R.id.album_empty_view, false);
		}
		else {
			hideView(R.id.album_empty_view, false);
		}
		Log.e("MyAlbumsActivity", "TempList "+l.size());
	}
	
	private void openUserAlbums( UserModel u) {
		// Stored so the "user/" branch of onDocumentReady knows which user the fetched document
		// belongs to.
		currentUser = u;
		String msg = getString(R.string.downloading_x_info);
		if( msg.contains("--username--")) {
			msg = msg.replace("--username--", u.getProfileName());
		}
		showProgress((CharSequence) msg, false);
		// The path "user/" plus the id is what onDocumentReady matches with contains("user/").
		DocumentController.getInstance().parseDocument(this, this, "user/"+u.getId(), new UserGiftsParser(ApplicationModel.getInstance().getDataModel(),u,true));
	}
	
	/**
	 * Reuses the existing adapter; setUsers rebuilds the thumbnail URLs before notifying.
	 */
	private void refreshAlbumGrid() {
		List<UserModel> l = albumsSharingModel.getAlbumGranted();
		if( albumsAdapter != null) {
			albumsAdapter.setUsers(l);
		}
	}
	
	@Override
	protected void onPositiveAction(int reqCode) {
		// Code 25 does nothing. Code 26 is the delete confirmation from onItemAction. If
		// delete returns false, the views stay as they are and no message is shown.
		if( reqCode == 25) {
			
		}
		else if( reqCode == 26){
			if( pendingDeletePath != null) {
				File f = new File(pendingDeletePath);
				if( f.delete()) {
					refreshViews();
					showToast(getString(R.string.deleted), Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	/**
	 * The old archive adapters are released, and new ones are built from the current directory
	 * contents. The icon is reset to edit because the adapters are replaced. The selected archive
	 * tab is then redrawn so its empty view and button match the new item count.
	 */
	private void refreshViews(){
		Log.d("MyAlbumsActivity", "refreshViews");		
		if( archivePicsAdapter != null) {
			archivePicsAdapter.release();
		}
		if( archiveVideosAdapter != null) {
			archiveVideosAdapter.release();
		}
		updateActionImage(1, R.drawable.ic_menu_edit);
		loadArchivedPhotos();
		loadArchivedVideos();
		if( savedPhotosTab.isSelected()) {
			showTab(2);
		}
		else if( savedVideosTab.isSelected()) {
			showTab(3);
		}
	}
	
	@Override
	protected void onActionOneClicked() {
		// Both adapters are toggled together so their edit modes stay in step. The icon shows the
		// done image while editing and the edit image otherwise.
		if( archiveVideosAdapter != null && archivePicsAdapter != null) {
			if( archivePicsAdapter.isEditMode()){
				updateActionImage(1, R.drawable.ic_menu_edit);
			}
			else {
				updateActionImage(1, R.drawable.ic_cab_done_holo_dark);
			}
			archivePicsAdapter.setEditMode(!archivePicsAdapter.isEditMode());
			archiveVideosAdapter.setEditMode(!archiveVideosAdapter.isEditMode());
		}
	}
	
	@Override
	public void onItemAction( int action, int pos) {
		if( action == R.id.archive_media_item_delete){
			 // The visible grid decides which list the position belongs to. The path is read only
			 // when pos is within that list.
			 if( archivePicsGrid.getVisibility() == View.VISIBLE){
				 if( archivePicsAdapter.getItems().size() > pos){
					pendingDeletePath = ((ListItem)archivePicsAdapter.getItems().get(pos)).getSubtitle();
				}
				showDialog(26, getString(R.string.app_name), getString(R.string.archive_delete_photo_confirmation), getString(R.string.yes), getString(R.string.cancel));
			}
			else{
				if( archiveVideosAdapter.getItems().size() > pos){
					pendingDeletePath = ((ListItem)archiveVideosAdapter.getItems().get(pos)).getSubtitle();
				}
				showDialog(26, getString(R.string.app_name), getString(R.string.archive_delete_video_confirmation), getString(R.string.yes), getString(R.string.cancel));
			}
		}
		
	}
	
	private void loadArchivedPhotos(){
		File f = null;
		try {
			// If the directory can't be got or created, f stays null and the grid gets an empty
			// list.
			f = ExternalStorageUtils.getOrCreateExternalDir(getString(R.string.sdcard_directory_path)+"/archive/photos");
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<ListItem> l= new ArrayList<ListItem>();
		if( f != null) {
			// File.list returns null when the path is not a readable directory, and the empty
			// array keeps the loop safe.
			String[] pics = f.list();
			if( pics == null) {
				pics = new String[0];
			}
			for (String pic : pics) {
				Log.i("MyAlbumsActivity", "file "+pic);
				ListItem item = new ListItem();
				item.setSubtitle(f.getAbsolutePath()+"/"+pic);
				item.setSelected(true);
				// The title is the file name before the first "_photo". For example,
				// "user1_photo3.jpg" gives "user1". A name without "_photo" gives the whole name,
				// and "_photo.jpg" gives "".
				String aux[] = pic.split("_photo");	
				if( aux.length > 0 ) {
					item.setTitle(aux[0]);
				}
				else {
					item.setTitle("");
				}
				l.add(item);
			}
		}
		else{
			Log.e("MyAlbumsActivity", "File is NULL");
		}
		
		archivePicsAdapter = new ArchiveMediaAdapter(this, l, true, this);
		
		//Set adapter to GridView
		archivePicsGrid.setAdapter(archivePicsAdapter);
		archivePicsGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if( archivePicsAdapter.getItems().size() > position){
					Bundle bundle = new Bundle();
					// The viewer receives every archived path plus the tapped index, under the
					// keys DATA and PHOTO_CHOOSER.
					bundle.putStringArrayList("DATA", archivePicsAdapter.getPaths());
					bundle.putInt("PHOTO_CHOOSER", position);
					openActivity(PhotosLocalViewerActivity.class, bundle);
				}
			}
		});
	}

	private void loadArchivedVideos(){
		File f = null;
		try {
			f = ExternalStorageUtils.getOrCreateExternalDir(getString(R.string.sdcard_directory_path)+"/archive/videos");
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<ListItem> l= new ArrayList<ListItem>();
		if( f != null) {
			String[] vids = f.list();
			if( vids == null) {
				vids = new String[0];
			}
			for (String vid : vids) {
				Log.i("MyAlbumsActivity", "file "+vid);
				ListItem item = new ListItem();
				item.setSubtitle(f.getAbsolutePath()+"/"+vid);
				item.setSelected(false);
				// Same title rule as photos, split on "_video". For example, "user1_video2.mp4"
				// gives "user1".
				String aux[] = vid.split("_video");	
				if( aux.length > 0 ) {
					item.setTitle(aux[0]);
				}
				else {
					item.setTitle("");
				}
				l.add(item);
			}
		}
		else{
			Log.e("MyAlbumsActivity", "File is NULL");
		}
		
		archiveVideosAdapter = new ArchiveMediaAdapter(this, l, false, this);
		
		//Set adapter to GridView
		archiveVideosGrid.setAdapter(archiveVideosAdapter);
		archiveVideosGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if( archiveVideosAdapter.getItems().size() > position){
					// The subtitle holds the absolute file path set in loadArchivedVideos.
					String filename = ((ListItem)archiveVideosAdapter.getItems().get(position)).getSubtitle();	
					Bundle bundle = new Bundle();
					bundle.putString("FILENAME", filename);
					openActivity(VideoPlaybackActivity.class, bundle);
				}
			}
		});
	}

	@Override
	public void onDocumentError(final String strtype, Exception e) {
    	Log.e("MyAlbumsActivity", "handleParseError "+strtype);
    	e.printStackTrace();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				setHeaderProgressVisible(false);
		    	showDialog(10, getString(R.string.error), getString(R.string.unable_to_connect), getString(R.string.ok), null);
			}
		});
	}

	@Override
	public void onDocumentReady(final String strtype) {
    	Log.d("MyAlbumsActivity", "handleDocumentParsed ");
    	Log.i("MyAlbumsActivity","Users: "+albumsSharingModel.getAlbumGranted().size());
		// The received-list path does not contain "user/", so the two branches can't both match
		// one result.
		if( strtype.contains("mypage/private_sharing/lists/received")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					setHeaderProgressVisible(false);
					if( !albumsLoaded) {
						populateAlbumGrid();
					}
					else {
						refreshAlbumGrid();
					}
				}
			});
		}
		else if( strtype.contains("user/")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					// A null currentUser only dismisses the progress dialog, with no profile or
					// message shown.
					if( currentUser != null) {
						if( currentUser.hasGrantedAccess()) {
							openMemberProfile(currentUser,albumsSharingModel);
						}
						else {
							String msg = getString(R.string.album_access_user_sharing_reached);
							if( msg.contains("--username--")) {
								msg = msg.replace("--username--", currentUser.getProfileName());
							}
							showDialog(-1, getString(R.string.error), msg, getString(R.string.close), null);
						}
					}
				}
			});
		}
	}
}
