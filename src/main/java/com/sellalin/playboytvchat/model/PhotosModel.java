/*
 * Holds one photo's URLs in four sizes, plus its id, main flag, approval state, privacy flag and
 * delete mark. The has*Photo checks treat a null string and an empty string the same way. Sorting
 * puts main photos first by comparing mMain in descending order.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class PhotosModel extends DocumentObject implements Comparable<PhotosModel> {
	public static final String TAG = "PhotosModel";

	private static final long serialVersionUID = -5109764903229185122L;

	private String		mSmall = null;
	private String		mMedium = null;
	private String		mLarge = null;
	private String 		mXLarge = null;
	/**
	 * isMain counts only the value 1 as main. Null and every other number mean not main.
	 */
	private Integer		mMain = null;
	private boolean		isPrivate;
	private boolean 	isMarkedToDelete;
	/**
	 * Starts at -1, so a photo counts as unapproved until it is set to 1. Only 1 passes
	 * isPhotoApproved.
	 */
	private int mApproved = -1;
	private long mPhotoId;

	public PhotosModel() {
		super(TAG);
		this.isPrivate = false;
		this.isMarkedToDelete = false;
		mPhotoId = 0l;
	}
	public String getSmall() {
		return mSmall;
	}
	public void setSmall(String small) {
		this.mSmall = small;
	}
	public boolean hasSmallPhoto() {
		if (mSmall != null && mSmall.length() > 0) {
			return true;
		}
		return false;
	}

	public String getMedium() {
		return mMedium;
	}
	public void setMedium(String medium) {
		this.mMedium = medium;
	}
	public boolean hasMediumPhoto() {
		if (mMedium != null && mMedium.length() > 0) {
			return true;
		}
		return false;
	}
	public String getLarge() {
		return mLarge;
	}
	public void setLarge(String large) {
		this.mLarge = large;
	}
	public boolean isMain() {
		if (mMain != null && mMain == 1)
			return true;

		return false;
	}
	public void setMain(Integer main) {
		this.mMain = main;
	}

	public boolean hasLargePhoto() {
		if (mLarge != null && mLarge.length() > 0) {
			return true;
		}
		return false;
	}
	
	public String getXLarge() {
		return mXLarge;
	}
	
	public void setXLarge(String xLarge) {
		this.mXLarge = xLarge;
	}
	
	public boolean hasXLargePhoto() {
		if(this.mXLarge != null && mXLarge.length() > 0) {
			return true;
		}
		return false;
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}

	/**
	 * True if at least one size field is non-null. An empty string still counts here, unlike in
	 * the has*Photo checks.
	 */
	public boolean isPrivatePhotoValid() {
		return mSmall != null || mMedium != null || mLarge != null || mXLarge != null;
	}

	public void setApproved(int approved){
		mApproved = approved;
	}
	public boolean isPhotoApproved(){
		if(mApproved == 1)
			return true;
		return false;
	}

	public boolean isMarkedToDelete() {
		return isMarkedToDelete;
	}

	public void setMarkedToDelete(boolean isMarkedToDelete) {
		this.isMarkedToDelete = isMarkedToDelete;
	}
	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	/**
	 * The arguments are compared in reverse, so a higher mMain sorts first: this at 1 against
	 * another at 0 gives -1. When either side is null the pair compares as equal, so a stable sort
	 * such as Collections.sort leaves those photos in their relative order.
	 */
	@Override
	public int compareTo(PhotosModel another) {

		if (this.mMain != null && another.mMain != null)
			return another.mMain.compareTo(this.mMain);

		return 0;
	}
}
