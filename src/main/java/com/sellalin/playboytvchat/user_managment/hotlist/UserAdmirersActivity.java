/*
 * Shows a grid of the users in the shared hotlist model's hotlisted list, each tile opening that
 * member's profile. The list and the data model are taken from ApplicationModel in onCreate, so
 * the screen shows whatever the last hotlist load stored; nothing is fetched here.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.UserGalleryAdapter;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class UserAdmirersActivity extends BaseActivity {

	// Model Data
	private List<UserModel> admirers = null;
	private DataModel dataModel = null;
	private HotlistModel hotlistModel;
	private int pageNumber = 1;
	private boolean loadingMore = false;

	// UI Component
	private GridView gridView;
	private UserGalleryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Stops setup when relaunchIfDead reports a relaunch, leaving no content view and no
		// adapter; onDestroy handles this because it checks the adapter for null.
		if (relaunchIfDead()) {
			return;
		}

		prepareWindow();

		// Inflate layout
		setContentView(R.layout.user_admirers);

		// Initialise header
		setHeaderTitle(getString(R.string.admirers));

		gridView = (GridView) findViewById(R.id.gridview);

		hotlistModel = ApplicationModel.getInstance().getHotlistModel();
		dataModel = ApplicationModel.getInstance().getDataModel();

		onRegistered();
		
		// Analytics tracking
		AnalyticsTracker.getInstance(getApplication(), this).trackEvent("Browse Profiles", "view_followers", "", 0);

	}

	private void onRegistered() {

		// Get base url for photos
		String photosPath = dataModel != null ? dataModel.getPhotosPath() : null;

		// Populate each tile of the gridview with image
		admirers = hotlistModel.getHotlisted();

		// admirers is the same list object the model holds, so a later model reset leaves this
		// screen on the old list. With a null list no adapter or listener is set and the grid
		// stays empty.
		if (admirers != null) {

			Log.d("UserAdmirersView", admirers.size() + " users hotlisted me");

			adapter = new UserGalleryAdapter(this, admirers, photosPath);

			gridView.setAdapter(adapter);

			// Click the image to view user profile
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

					Log.d("UserAdmirersView", "item click at position " + position);

					// Positions past the end of the list show an error toast instead of opening a
					// profile.
					if (admirers.size() > position) {
						openMemberProfile(admirers.get(position), dataModel);
						// Analytics tracking
						AnalyticsTracker.getInstance(getApplication(), UserAdmirersActivity.this).trackEvent("Browse Profiles", "view_profile", "from_followers", 0);
					} else {
						showToast(getString(R.string.error), Toast.LENGTH_SHORT);
					}
				}
			});
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Releases only an adapter that onRegistered actually created.
		if (adapter != null) {
			adapter.releaseResources();
		}
	}

}
