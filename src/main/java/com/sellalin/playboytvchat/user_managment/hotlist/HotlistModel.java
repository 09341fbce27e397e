/*
 * Holds the two hotlist user lists and their counts, alongside the paths inherited from DataModel.
 * The parser fills the lists through the add methods after reset, and screens read them through
 * the getters. The by-id methods edit the hotlist list one user at a time.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import android.util.Log;

import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HotlistModel extends DataModel {

	public static final String TAG = "HotlistModel";

	private static final long serialVersionUID = 2421738754223250597L;

	private List<UserModel> hotlist;
	private List<UserModel> hotlisted;
	/**
	 * Both counts are null until set from response attributes, not from the list sizes, and reset
	 * leaves them as they are.
	 */
	private Integer mHotlistCount = null;
	private Integer mHotlistedCount = null;
	public HotlistModel() {
		super("HotlistModel");
		Log.e(TAG, " ********* New Instance **********");
		hotlist = new ArrayList<>();
		hotlisted = new ArrayList<>();
	}

	@Override
	public void reset(){
		Log.e(TAG, " ********* reset **********");

		setGiftsPath(null);
		setGiftThumbsPath(null);
		setVoicemailPath(null);
		setQuery(null);
		setResponse(null);
		setDirty(false);
		setAudioStream(null);
		setAudioStreamOperators(null);
		setPhotosPath(null);
		setPhotosPathOperators(null);
		setVodStream(null);
		setVodStreamOperators(null);

		// Fresh lists are assigned rather than cleared, so lists already handed to adapters or
		// screens keep their old entries.
		hotlist = new ArrayList<>();
		hotlisted = new ArrayList<>();
	}

	public boolean isUserHotlisted(Long userId){
		Log.e(TAG, "isUserHotlisted: "+hotlist.size());
		// Linear scan of the hotlist list only; the hotlisted list is not consulted.
		for (UserModel u : hotlist) {
			if(u.getId()==userId)
				return true;
		}
		return false;
	}

	public void addHotlistedUserById(Long userId){
		// Adds a placeholder user carrying only the id to the hotlist list, which is enough for
		// isUserHotlisted and removal by id.
		UserModel user = new UserModel();
		user.setId(userId);
		hotlist.add(user);
	}

	public void removeHotlistedUserById(Long userId){
		// Removes only the first entry with a matching id and stops, so an id added twice needs
		// two calls.
		for (int i = 0; i < hotlist.size(); i++) {
			if(hotlist.get(i).getId()==userId) {
				hotlist.remove(i);
				break;
			}
		}
	}

	public List<UserModel> getHotlist() {
		return hotlist;
	}

	public void addHotlistUser(UserModel user) {
		hotlist.add(user);
	}

	public boolean hasHotlist() {
		return hotlist != null && hotlist.size() > 0;
	}

	public List<UserModel> getHotlisted() {
		return hotlisted;
	}

	public void addHotlistedUser(UserModel user) {
		hotlisted.add(user);
	}

	// get set of small photo URLs of all hotlist and hotlisted users
	public Set<String> getSmallPhotoUrls() {
		// A set, so a user present in both lists yields one URL; each URL is the photos path, a
		// slash and the user's small photo name.
		Set<String> httpUrls = new HashSet<String>();
		List<UserModel> basicUsers = getHotlist();
		for (UserModel user : basicUsers
				) {
			String httpUrl = getPhotosPath() + "/" + user.getPhotos().getSmall();
			httpUrls.add(httpUrl);
		}
		basicUsers = getHotlisted();
		for (UserModel user : basicUsers
				) {
			String httpUrl = getPhotosPath() + "/" + user.getPhotos().getSmall();
			httpUrls.add(httpUrl);
		}
		return httpUrls;
	}

	public Integer getHotlistCount() {
		return mHotlistCount;
	}

	public void setHotlistCount(Integer hotlistCount) {
		mHotlistCount = hotlistCount;
	}

	public Integer getHotlistedCount() {
		return mHotlistedCount;
	}

	public void setHotlistedCount(Integer hotlistedCount) {
		mHotlistedCount = hotlistedCount;
	}

}
