/*
 * Supplies the main screen's tabbed pages to a pager. On large screens, checked once in the
 * constructor, it offers two pages, online users and a map. Otherwise it offers four: online,
 * nearby, new users and live chat. Each page comes from its fragment factory, and its title comes
 * from a string resource for the same position. saveState returns null, so the adapter hands the
 * pager no saved fragment state.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.UserActionListener;
import com.sellalin.playboytvchat.browse.FragmentLiveChat;
import com.sellalin.playboytvchat.browse.FragmentNearby;
import com.sellalin.playboytvchat.browse.FragmentNewUsers;
import com.sellalin.playboytvchat.browse.FragmentOnline;
import com.sellalin.playboytvchat.maps.FragmentUserBrowseMaps;
import com.sellalin.xpandedlibrary.R;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
	
	private static int defaultPageCount = 4;
	private boolean useMaps = false;
	private UserActionListener callbacks;
	
	private Activity activity;
	
	public MainPagerAdapter(Activity activity, FragmentManager fm, UserActionListener callbacks) {
		super(fm);
		this.activity = activity;
		this.callbacks = callbacks;
		useMaps = BaseActivity.isLargeScreen(activity);
	}

	@Override
	public int getCount() {
		// With maps on, the count is 2, so positions 2 and 3 are never requested.
		return (useMaps)? 2 : defaultPageCount;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		String loc = "";
		// A position outside 0 to 3 gets an empty title.
		switch (position) {
		case 0:
			loc = activity.getString(R.string.filter_are_online);
			break;
		case 1:
			loc = (useMaps)? activity.getString(R.string.maps) : activity.getString(R.string.nearby);			
			break;
		case 2:
			loc = activity.getString(R.string.tab_new);			
			break;
		case 3:
			loc = activity.getString(R.string.live_chat);			
			break;
		}
		return loc;
	}
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null; 
		// A position outside 0 to 3 yields null.
		switch (index) {
		case 0:
			fragment = FragmentOnline.setupGallery();
			break;
		case 1:
			if(useMaps) {				
				fragment = new FragmentUserBrowseMaps();
			}else{
				fragment = FragmentNearby.setupGallery();
			}
			break;
		case 2:
			fragment = FragmentNewUsers.setupGallery();
			break;
		case 3:
			fragment = FragmentLiveChat.setupGallery();
			break;

		}
		return fragment;
	}
	@Override
	public Parcelable saveState() {
		// do nothing
		return null;
	}
	
	public void onPageChanged(int position) {
		switch (position) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		}
	}
}
