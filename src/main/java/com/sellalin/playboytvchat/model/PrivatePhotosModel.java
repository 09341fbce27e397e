/*
 * Holds a private photo album's id, its photos and its limit counts. It supplies default limits
 * when no value has been set.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class PrivatePhotosModel  extends DataModel {

	private static final long serialVersionUID = -8782994496950999616L;

	private Long albumId;

	private Integer allPhotos;
	private Integer allVipPhotos;
	private Integer maxPhotos;
	private List<PhotosModel> photos;

	public PrivatePhotosModel() {
		photos = new ArrayList<PhotosModel>();
	}

	public Long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(Long albumId) {
		this.albumId = albumId;
	}

	public List<PhotosModel> getPhotos() {
		return photos;
	}

	public void addPhoto(PhotosModel model) {
		photos.add(model);
	}
	public boolean hasPhotos() {
		if (photos != null && photos.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * A null limit is replaced by 3 and stored, so later calls return 3 until a setter changes it.
	 */
	public Integer getMaxPhotos() {
		if(maxPhotos == null)
			maxPhotos = 3;
		return maxPhotos;
	}

	public void setMaxPhotos(Integer maxPhotos) {
		this.maxPhotos = maxPhotos;
	}

	public Integer getAllPhotos() {
		return allPhotos;
	}

	public void setAllPhotos(Integer allPhotos) {
		this.allPhotos = allPhotos;
	}

	/**
	 * Uses the same stored default as getMaxPhotos, with 24 as the value.
	 */
	public Integer getAllVipPhotos() {
		if(allVipPhotos == null)
			allVipPhotos = 24;
		return allVipPhotos;
	}

	public void setAllVipPhotos(Integer allVipPhotos) {
		this.allVipPhotos = allVipPhotos;
	}

	/**
	 * Replaces only the photo list. The album id and the counts survive a reset.
	 */
	@Override
	public void reset() {
		this.photos = new ArrayList<PhotosModel>();
	}
}
