/*
 * Holds a private video album's id, its video list and its limit counts. It fills in defaults when
 * a limit has not been set.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class PrivateVideosModel  extends DataModel {

	private static final long serialVersionUID = -1944927630290712628L;

	private Long albumId;

	private Integer allVideos;
	private Integer allVipVideos;
	private Integer maxVideos;
	private List<PrivateVideoModel> videos;

	public PrivateVideosModel() {
		videos = new ArrayList<PrivateVideoModel>();
	}

	public Long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(Long albumId) {
		this.albumId = albumId;
	}

	/**
	 * Returns the backing list, not a copy. reset() replaces it, so a reference taken before a
	 * reset no longer reflects the model.
	 */
	public List<PrivateVideoModel> getVideos() {
		return videos;
	}

	public void addVideo(PrivateVideoModel model) {
		videos.add(model);
	}
	public boolean hasVideos() {
		if (videos != null && videos.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * A null limit is replaced by 1 and stored on the first read.
	 */
	public Integer getMaxVideos() {
		if(maxVideos == null)
			maxVideos = 1;
		return maxVideos;
	}

	public void setMaxVideos(Integer maxVideos) {
		this.maxVideos = maxVideos;
	}

	public Integer getAllVideos() {
		return allVideos;
	}

	public void setAllVideos(Integer allVideos) {
		this.allVideos = allVideos;
	}

	/**
	 * A null VIP limit becomes 5 and is stored in the same way.
	 */
	public Integer getAllVipVideos() {
		if(allVipVideos == null)
			allVipVideos = 5;
		return allVipVideos;
	}

	public void setAllVipVideos(Integer allVipVideos) {
		this.allVipVideos = allVipVideos;
	}

	/**
	 * Clears only the list. The album id and the counts are kept.
	 */
	@Override
	public void reset() {
		this.videos = new ArrayList<PrivateVideoModel>();
	}
}
