/*
 * Tracks the users involved in photo album sharing in three lists (shared, granted and pending)
 * plus a flag for whether the data was downloaded. It also builds photo URLs by joining
 * getPhotosPath() and a photo name with "/". Adding to the shared or pending lists also registers
 * the user with the application-wide MemberModel; granted users are only kept here. reset replaces
 * all three lists and resets that MemberModel too.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class AlbumsSharingModel extends DataModel {

	public static final String TAG = "AlbumsSharingModel";
	private static final long serialVersionUID = -6297173205248064423L;
	
	private boolean 	hasBeenDownloaded = false;
	private List<UserModel> albumShared;		// album being shared
	private List<UserModel> albumGranted;		// album access granted
	private List<UserModel> albumSharePending;	// share pending
	
		
	public AlbumsSharingModel() {
		super(TAG);
		
		hasBeenDownloaded = false;
		albumShared = new ArrayList<UserModel>();
		albumGranted = new ArrayList<UserModel>();
		albumSharePending = new ArrayList<UserModel>();
	}

	public List<UserModel> getAlbumShared() {
		return albumShared;
	}


	/**
	 * The same user object is also added to ApplicationModel's MemberModel.
	 */
	public void addAlbumShared(UserModel albumShared) {
		this.albumShared.add(albumShared);
		ApplicationModel.getInstance().getMemberModel().addUser(albumShared);
	}
	
	public boolean hasAlbumShared() {
		return albumShared != null && albumShared.size() > 0;
	}

	public List<UserModel> getAlbumSharePending() {
		return albumSharePending;
	}


	public void addAlbumSharePending(UserModel albumSharePending) {
		this.albumSharePending.add(albumSharePending);
		ApplicationModel.getInstance().getMemberModel().addUser(albumSharePending);
	}
	
	public boolean hasAlbumSharePending() {
		return albumSharePending != null && albumSharePending.size() > 0;
	}


	public List<UserModel> getAlbumGranted() {
		return albumGranted;
	}


	/**
	 * Unlike the other two add methods, this one does not register the user with MemberModel.
	 */
	public void addAlbumGranted(UserModel albumGranted) {
		this.albumGranted.add(albumGranted);
	}
	
	
	
	public boolean hasBeenDownloaded() {
		return hasBeenDownloaded;
	}


	public void setHasBeenDownloaded(boolean hasBeenDownloaded) {
		this.hasBeenDownloaded = hasBeenDownloaded;
	}


	/**
	 * Returns null when the user has no small photo name. Otherwise, with path "p" and name
	 * "s.jpg", it returns "p/s.jpg". user.getPhotos() must not be null.
	 */
	public String getSmallPhotoUrl(UserModel user) {
		return user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0 ? 
		  getPhotosPath() + "/" + user.getPhotos().getSmall(): null;
	}

	public String getMediumPhotoUrl(UserModel user) {
		return user.getPhotos().getMedium() != null && user.getPhotos().getMedium().length() > 0 ? 
	      getPhotosPath() + "/" + user.getPhotos().getMedium(): null; 

	}

	public String getLargePhotoUrl(UserModel user) {
		return user.getPhotos().getLarge() != null && user.getPhotos().getLarge().length() > 0 ? 
		  getPhotosPath() + "/" + user.getPhotos().getLarge(): null; 

	}
	
	/**
	 * Returns one entry per user, in list order, with null where a user has no photo, so indexes
	 * line up with the user list. Passing false reads albumGranted.
	 */
	public List<String> getSmallPhotoUrls(boolean isAlbumShared) {
		List<String> urls = new ArrayList<String>();
		List<UserModel> list = new ArrayList<UserModel>();
		
		list = isAlbumShared ? albumShared : albumGranted;
		for(UserModel user: list) {
			if(user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0) {
				urls.add(getPhotosPath() + "/" + user.getPhotos().getSmall());
			}
			else {
				urls.add(null);
			}
		}
		return urls;
	}
	
	/**
	 * Same as the small-photo list, but uses the medium photo names.
	 */
	public List<String> getMediumPhotoUrls(boolean isAlbumShared) {
		List<String> urls = new ArrayList<String>();
		List<UserModel> list = new ArrayList<UserModel>();
		
		list = isAlbumShared ? albumShared : albumGranted;
		for(UserModel user: list) {
			if(user.getPhotos().getMedium() != null && user.getPhotos().getMedium().length() > 0) {
				urls.add(getPhotosPath() + "/" + user.getPhotos().getMedium());
			}
			else {
				urls.add(null);
			}
		}	
		return urls;
	}
	
  /**
   * Checks the shared and pending lists only; a user who appears only in albumGranted gives false.
   */
  public boolean isUserGrantedAccess(long remoteUserId) {

    if(hasAlbumShared()) {
      for (UserModel user: albumShared) {
        if (user.getId() == remoteUserId) {
          return true;
        }
      }
    }
    
    if(hasAlbumSharePending()) {
      for (UserModel user: albumSharePending) {
        if (user.getId() == remoteUserId) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Removes only the first matching user, checking albumShared first. A match there returns before
   * the pending list is searched. Returning right after remove also avoids skipping an element
   * when the indexes shift.
   */
  public void removeAlbumAccess(long remoteUserId) {
    
    if(hasAlbumShared()) {
      for (int index = 0; index < albumShared.size(); index++) {
        if (albumShared.get(index).getId() == remoteUserId) {
          albumShared.remove(index);
          return;
        }
      }
    }
    
    if(hasAlbumSharePending()) {
      for (int index = 0; index < albumSharePending.size(); index++) {
        if (albumSharePending.get(index).getId() == remoteUserId) {
          albumSharePending.remove(index);
          return;
        }
      }
    }
    
  }
	
	/**
	 * Fresh lists replace the old ones, so lists handed out earlier by the getters keep their old
	 * contents.
	 */
	@Override
	public void reset() {
		albumShared = new ArrayList<UserModel>();
		albumGranted = new ArrayList<UserModel>();
		albumSharePending = new ArrayList<UserModel>();
		hasBeenDownloaded = false;
		
	    // Resets the shared MemberModel, the same one the add methods fill.
	    ApplicationModel.getInstance().getMemberModel().reset();
	}

	
}
