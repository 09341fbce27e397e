package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class AttachmentModel extends DocumentObject {
	private static final long serialVersionUID = 1187205747169039756L;

	public static final String TAG = "AttachmentModel";
	
	private String mType = null;
	private String mPath = null;
	
	private Integer mFileAvailable = null;
	private String mPathThumb = null;
	
	public AttachmentModel() {
		super(TAG);
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	public String getPath() {
		return mPath;
	}
	
	/**
	 * Get attachments full path to download it.
	 * @param dm - data model which contains attachments paths.
	 * @param isOperator - get operator path or member path.
	 * @return Attachment full downloading path.
	 */
	public String getDownloadUrl(DataModel dm, boolean isOperator) {
		// mType must be set before this is called, or it throws NullPointerException. The type
		// match ignores case, and any other type returns null.
		if (mType.equalsIgnoreCase("audio")) {
			// Audio and video are joined to mPath with no separator, so their base paths must
			// already end with one. A null base gives a string starting with "null".
			return (isOperator ? dm.getAudioAttachmentPathOperators() : dm.getAudioAttachmentPath()) + mPath;
		} else if (mType.equalsIgnoreCase("video")) {
			return (isOperator ? dm.getVideoAttachmentPathOperators() : dm.getVideoAttachmentPath()) + mPath;
		} else if (mType.equalsIgnoreCase("photo")) {
			return (isOperator ? dm.getPhotoAttachmentPathOperators() : dm.getPhotoAttachmentPath()) + "/" + mPath;
		} else if (mType.equalsIgnoreCase("gift")) {
			// Gifts ignore isOperator and always get ".jpg": giftsPath "g" and path "12" give
			// "g/12.jpg".
			return dm.getGiftsPath() + "/" + mPath + ".jpg";
		}
		return null;
	}
	
	/**
	 * Check if current attachment is available to download.
	 * @return True if attachment is available to download.
	 */
	public boolean isAvailable() {
		// Only the exact value 1 counts; null or any other number means unavailable.
		return (mFileAvailable != null && mFileAvailable.intValue() == 1);
	}
	
	public void setFileAvailable(Integer isAvailable) {
		mFileAvailable = isAvailable;
	}

	public String getPathThumb() {
		return mPathThumb;
	}

	public void setPathThumb(String pathThumb) {
		this.mPathThumb = pathThumb;
	}
}
