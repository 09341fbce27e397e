/*
 * Keeps the member and operator lists for a feed and the filter settings applied to it, and builds
 * photo URLs from the photos path inherited from DataModel. Users and operators are added one at a
 * time and dropped together by reset. Four independent boolean flags describe which content kinds
 * are shown, and the isFilter…Only, All and Non checks read them together. A separate integer
 * filter mode sits beside the flags and is not derived from them.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuzzModel extends DataModel {
	private static final long serialVersionUID = -1635297191841103508L;

	public static final String TAG = "BuzzModel";
	
	/**
	 * The FILTER_ values and the BUZZ_ values use different numbering for the same kinds, so a
	 * value from one set must not be compared with the other: audio is 3 here but 1 as
	 * BUZZ_AUDIOS.
	 */
	public static final int FILTER_ALL = 0;
	public static final int FILTER_AUDIO = 3;
	public static final int FILTER_VIDEOS = 2;
	public static final int FILTER_SHOUTS = 1;
	public static final int FILTER_PHOTOS = 4;
	
	public static final int BUZZ_AUDIOS = 1;
	public static final int BUZZ_VIDEOS = 2;
	public static final int BUZZ_SHOUTS = 3;
	public static final int BUZZ_PHOTOS = 4;
	
	/**
	 * Stored as given; nothing in this class ties it to the four boolean flags below.
	 */
	private int filterMode = 0;
	/**
	 * All four flags start true, so a new model reports isFilterAll() as true.
	 */
	private boolean isFilterVideos = true;
	private boolean isFilterAudio = true;
	private boolean isFilterShouts = true;
	private boolean isFilterPhotos = true;
	
	private List<UserModel> users = new ArrayList<UserModel>();
	private List<UserModel> operators = new ArrayList<UserModel>();
			
	public BuzzModel() {
		super(TAG);
	}
	
	public List<UserModel> getUsers() {
		return users;
	}
	
	public void addUser(UserModel user) {
		users.add(user);
	}
	
	public boolean hasUsers() {
		return users != null && users.size() > 0;
	}
		
	/**
	 * Sorts in place by UserModel's own compareTo, so the order is whatever that comparison
	 * defines.
	 */
	public void sortUsersByDate() {
		Collections.sort(users);
	}
		
	public List<UserModel> getOperators() {
		return operators;
	}
	
	public void addOperator(UserModel operator) {
		operators.add(operator);
	}
	
	
	/**
	 * Returns the photos path, a slash and the user's small photo name, or null when that name is
	 * null or empty; for example a photos path "p" and name "a.jpg" give "p/a.jpg".
	 */
	public String getSmallPhotoUrl(UserModel user) {
		return (user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0) ? getPhotosPath() + "/" + user.getPhotos().getSmall() : null;
	}
		
	public String getMediumPhotoUrl(UserModel user) {
		return (user.getPhotos().getMedium() != null && user.getPhotos().getMedium().length() > 0) ? getPhotosPath() + "/" + user.getPhotos().getMedium() : null;
	}
	
	public String getLargePhotoUrl(UserModel user) {
		return (user.getPhotos().getLarge() != null && user.getPhotos().getLarge().length() > 0) ? getPhotosPath() + "/" + user.getPhotos().getLarge() : null;
	}
		
	
	/**
	 * Adds one entry per user, using null where a user has no small photo, so index i of the
	 * result always matches index i of getUsers().
	 */
	public List<String> getSmallPhotoUrls() {
		List<String> result = new ArrayList<String>(users.size());
		for (UserModel member : users) {
			if (member.getPhotos().getSmall() != null && member.getPhotos().getSmall().length() > 0) {
				result.add(getPhotosPath() + "/" + member.getPhotos().getSmall());
			} else {
				result.add(null);
			}
		}
		
		return result;
	}
	
	/**
	 * Same rule as the small list: a null keeps the medium URL list aligned position for position
	 * with the users.
	 */
	public List<String> getMediumPhotoUrls() {
		List<String> result = new ArrayList<String>(users.size());
		for (UserModel member : users) {
			if (member.getPhotos().getMedium() != null && member.getPhotos().getMedium().length() > 0) {
				result.add(getPhotosPath() + "/" + member.getPhotos().getMedium());
			} else {
				result.add(null);
			}
		}
		
		return result;
	}

	public int getFilterMode() {
		return filterMode;
	}
	
	public void setFilterMode(int mode) {
		this.filterMode = mode;
	}
	
	public boolean isFilterVideos() {
		return isFilterVideos;
	}
	
	public void setFilterVideos(boolean isFilterVideos) {
		this.isFilterVideos = isFilterVideos;
	}
	
	public boolean isFilterAudio() {
		return isFilterAudio;
	}
	
	public void setFilterAudio(boolean isFilterAudio) {
		this.isFilterAudio = isFilterAudio;
	}
	
	public boolean isFilterShouts() {
		return isFilterShouts;
	}
	
	public void setFilterShouts(boolean isFilterShouts) {
		this.isFilterShouts = isFilterShouts;
	}
	
	public boolean isFilterPhotos() {
		return isFilterPhotos;
	}
	
	public void setFilterPhotos(boolean isFilterPhotos) {
		this.isFilterPhotos = isFilterPhotos;
	}
	
	/**
	 * True only when all four flags are set; isFilterNon is the opposite case with all four
	 * cleared, and a mixed setting makes both false.
	 */
	public boolean isFilterAll() {
		return isFilterVideos && isFilterAudio && isFilterShouts && isFilterPhotos;
	}
	
	public boolean isFilterNon() {
		return !isFilterVideos && !isFilterAudio && !isFilterShouts && !isFilterPhotos;
	}

	/**
	 * Each …Only check requires its own flag set and the other three cleared; with two flags set,
	 * every …Only check returns false.
	 */
	public boolean isFilterAudioOnly() {
		return isFilterAudio && !isFilterShouts && !isFilterVideos && !isFilterPhotos;
	}

	public boolean isFilterVideosOnly() {
		return isFilterVideos && !isFilterShouts && !isFilterAudio && !isFilterPhotos;
	}

	public boolean isFilterShoutsOnly() {
		return isFilterShouts && !isFilterAudio && !isFilterVideos && !isFilterPhotos;
	}
	
	public boolean isFilterPhotosOnly() {
		return isFilterPhotos && !isFilterAudio && !isFilterVideos && !isFilterShouts;
	}

	/**
	 * Replaces both lists with new empty ones; the filter flags, the filter mode and the inherited
	 * paths are left unchanged.
	 */
	@Override
	public void reset() {
		users = new ArrayList<UserModel>();
		operators = new ArrayList<UserModel>();
	}
}
