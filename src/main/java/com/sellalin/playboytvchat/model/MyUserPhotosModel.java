/*
 * Holds the current user's photo list together with server-reported counts and a path, and builds
 * filtered views of that list from each photo's delete mark, approval state and main flag. The
 * delete-mark helpers and the isInDeleteMode flag are set separately, and nothing here links the
 * flag to the marks. reset() swaps in a new empty list, so a list obtained earlier from
 * getPhotos() keeps its old entries.
 */
package com.sellalin.playboytvchat.model;

import android.util.Log;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class MyUserPhotosModel extends DocumentObject {
	public static final String TAG = "MyPhotosModel";

	private static final long serialVersionUID = 1095261976242085280L;

	private String pathPhotos;
	private Integer mAllPhotos;
	private Integer mPhotosInModeration;
	private Integer mMaxPhotos;
	private List<MyUserPhotoModel> mPhotos;
	private boolean isInDeleteMode = false;

	public MyUserPhotosModel() {
		super(TAG);
		mPhotos = new ArrayList<MyUserPhotoModel>();
	}

	public String getPathPhotos() {
		return pathPhotos;
	}

	public void setPathPhotos(String pathPhotos) {
		this.pathPhotos = pathPhotos;
	}


	public Integer getAllPhotos() {
		return mAllPhotos;
	}

	public void setAllPhotos(Integer allPhotos) {
		this.mAllPhotos = allPhotos;
	}

	public Integer getPhotosInModeration() {
		return mPhotosInModeration;
	}

	public void setPhotosInModeration(Integer photosInModeration) {
		this.mPhotosInModeration = photosInModeration;
	}

	public Integer getMaxPhotos() {
		return mMaxPhotos;
	}

	public void setMaxPhotos(Integer maxPhotos) {
		this.mMaxPhotos = maxPhotos;
	}

	/**
	 * Returns the backing list itself, not a copy, so anything a caller adds or removes changes
	 * this model.
	 */
	public List<MyUserPhotoModel> getPhotos() {
		return mPhotos;
	}

	public void addPhoto(MyUserPhotoModel model) {
		mPhotos.add(model);
		Log.e(TAG, "MyUserPhoto Added");
	}

	/**
	 * True only when the list exists and holds at least one entry.
	 */
	public boolean hasPhotos() {
		if (mPhotos != null && mPhotos.size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Builds a new list on each call and keeps list order. It returns an empty list, not null,
	 * when no photo is marked.
	 */
	public List<MyUserPhotoModel> getPhotosMarkedToDelete(){
		List<MyUserPhotoModel> resultList = new ArrayList<MyUserPhotoModel>();
		for(MyUserPhotoModel photoMarked : this.mPhotos){
			if(photoMarked.isMarkedToDelete()){
				resultList.add(photoMarked);
			}
		}
		return resultList;
	}
	public boolean areTherePhotosMarked(){
		for(MyUserPhotoModel photoMarked : this.mPhotos){
			if(photoMarked.isMarkedToDelete()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Clears the mark on every photo but leaves isInDeleteMode unchanged.
	 */
	public void resetPhotosMarkedToDelete(){
		for(MyUserPhotoModel photo : this.mPhotos){
			photo.setMarkedToDelete(false);
		}
	}
	public List<MyUserPhotoModel> getApprovedPhotos(){
		List<MyUserPhotoModel> photosApproved = new ArrayList<MyUserPhotoModel>();
		for(MyUserPhotoModel myUserPhotoModel : mPhotos){
			if(myUserPhotoModel.isPhotoApproved())
				photosApproved.add(myUserPhotoModel);

		}
		return photosApproved;
	}
	/**
	 * Returns the main photo if there is one, else null.
	 */
	public MyUserPhotoModel getMainPhoto() {
		// Returns the first photo flagged as main in list order. If several photos carry the flag,
		// the later ones are never returned.
		for (MyUserPhotoModel photo : mPhotos) {
			if (photo.isPhotoMain())
				return photo;
		}

		return null;
	}
	public boolean isInDeleteMode() {
		return isInDeleteMode;
	}

	public void setInDeleteMode(boolean isInDeleteMode) {
		this.isInDeleteMode = isInDeleteMode;
	}

	@Override
	public void reset() {
		super.reset();
		// Replaces the list after the superclass reset. The counts, the path and the delete-mode
		// flag keep their values.
		mPhotos = new ArrayList<MyUserPhotoModel>();
	}

}
