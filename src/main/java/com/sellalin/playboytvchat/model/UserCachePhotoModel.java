/*
 * Maps media paths to stored photo strings; a lookup returns null when the path is absent.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.HashMap;

public class UserCachePhotoModel extends DocumentObject {

	public static final String TAG = "UserCachePhotoModel";
	
	private static final long serialVersionUID = 5577861875282363041L;
	
	private HashMap<String, String> photosMap = new HashMap<String, String>();

	public UserCachePhotoModel() {
		super(TAG);
	}
	
	public HashMap<String, String> getPhotosMap() {
		// Returns the live map, so changes made by callers alter this model directly.
		return photosMap;
	}
	
	public void addPhotosMap(String key, String value) {
		// A repeated key replaces the earlier value.
		photosMap.put(key, value);
	}

	public boolean hasPhotos() {
		return ((photosMap != null) && !photosMap.isEmpty());
	}

	public String getPhoto(String theMediaPath) {
		if ((photosMap != null) && photosMap.containsKey(theMediaPath)) {
			return photosMap.get(theMediaPath);
		}
 		return null;
	}	
}
