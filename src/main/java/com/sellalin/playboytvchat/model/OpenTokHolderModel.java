/*
 * Pairs two OpenTok session records, one private and one public. The constructor creates each one
 * empty, so the getters return null only if a setter stored null. reset() puts in new empty
 * records instead of clearing the existing ones.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class OpenTokHolderModel extends DocumentObject {
	public static final String TAG = "OpenTokHolderModel";
	
	private static final long serialVersionUID = -7871432323012319600L;
	
	private OpenTokModel privateModel;
	private OpenTokModel publicModel;

	public OpenTokHolderModel() {
		super(TAG);
		privateModel = new OpenTokModel();
		publicModel = new OpenTokModel();
	}

	public OpenTokModel getPrivateModel() {
		return privateModel;
	}

	public void setPrivateModel(OpenTokModel privateModel) {
		this.privateModel = privateModel;
	}

	public OpenTokModel getPublicModel() {
		return publicModel;
	}

	public void setPublicModel(OpenTokModel publicModel) {
		this.publicModel = publicModel;
	}

	@Override
	public void reset() {
		privateModel = new OpenTokModel();
		publicModel = new OpenTokModel();
	}
}
