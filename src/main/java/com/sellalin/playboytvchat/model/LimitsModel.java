/*
 * Wraps a single message-limit collection; hasLimitMessages is false both when none is set and
 * when the one set holds no limits, so callers need no separate null check.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class LimitsModel extends DocumentObject {
	public static final String TAG = LimitsModel.class.getSimpleName();
	
	private static final long serialVersionUID = -7407035593628828191L;
	
	private LimitMessagesModel mLimitMessageModel;

	public LimitsModel() {		
		super("LimitsModel");
	}
	
	public LimitMessagesModel getLimitMessageModel() {
		return mLimitMessageModel;
	}
	public void setLimitMessageModel(LimitMessagesModel models) {
		this.mLimitMessageModel = models;
	}
	
	public boolean hasLimitMessages() {
		return mLimitMessageModel != null && mLimitMessageModel.hasLimits();
	}

}
