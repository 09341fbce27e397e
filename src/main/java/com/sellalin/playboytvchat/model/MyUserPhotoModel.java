/*
 * Extends the photo model with the state of the current user's own photo: its id, main-photo and
 * approval flags, and a delete mark.
 */
package com.sellalin.playboytvchat.model;

public class MyUserPhotoModel extends PhotosModel {

	private static final long serialVersionUID = 1562234038102668003L;
	
	private long mPhotoId = 0;
	/**
	 * -1 means not yet set; isPhotoValid needs both flags set to something other than -1, and only
	 * 1 counts as main or approved.
	 */
	private int mUserMain = -1;
	private int mApproved = -1;
	private boolean isMarkedToDelete = false;
	
	@Override
	public long getPhotoId() {
		return mPhotoId;
	}
	@Override
	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}
	
	public void setMainPhoto(int mainPhoto) {
		this.mUserMain = mainPhoto;
	}
	public boolean isPhotoMain() {
		return this.mUserMain == 1;
	}
	
	@Override
	public void setApproved(int mApproved) {
		this.mApproved = mApproved;
	}
	@Override
	public boolean isMarkedToDelete() {
		return isMarkedToDelete;
	}
	
	@Override
	public void setMarkedToDelete(boolean isMarkedToDelete) {
		this.isMarkedToDelete = isMarkedToDelete;
	}
	
	public boolean isPhotoValid() {
		return this.mApproved != -1 && this.mUserMain != -1;
	}
	
	@Override
	public boolean isPhotoApproved() {
		return this.mApproved == 1;
	}
}
