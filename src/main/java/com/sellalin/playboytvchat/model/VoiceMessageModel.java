/*
 * One voice message: its date, the number it came from, the linked UserModel and three Integer
 * flags (read, new, saved), all null until set. Read state comes from two checks on different
 * fields. isRead needs mRead equal to 1. isMessageRead is true unless mNew is 1, so an unset new
 * flag counts as read.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

public class VoiceMessageModel extends DocumentObject {

	public static final String TAG = "VoiceMessageModel";
	
	private static final long serialVersionUID = -7527502868426570177L;
	private Integer mRead = null;
	private Date mDate = null;
	private String mNumber = null;
	private UserModel mUser = null;
	private Integer mNew = null;
	private Integer mSaved = null;

	public VoiceMessageModel() {
		super(TAG);
	}
	
	public void setRead(Integer readFlag) {
		this.mRead = readFlag;
	}
	
	public boolean isRead() {
		// equals(1) autoboxes the 1 to an Integer, so only the value 1 reads as read.
		return this.mRead!=null && this.mRead.equals(1);
	}
	
	public void setDate(Date date) {
		this.mDate = date;
	}
	
	public Date getDate() {
		return this.mDate;
	}
	
	public void setNumber(String number) {
		this.mNumber = number;
	}
	
	public String getNumber() {
		return this.mNumber;
	}
	
	public void setUser(UserModel user) {
		this.mUser = user;
	}
	
	public UserModel getUser() {
		return this.mUser;
	}

	public Integer getNew() {
		return mNew;
	}

	public void setNew(Integer mNew) {
		this.mNew = mNew;
	}
	
	public Integer getSaved() {
		return mSaved;
	}

	public void setSaved(Integer mSaved) {
		this.mSaved = mSaved;
	}
	
	public boolean isMessageRead() {
		// Null or any value other than 1 counts as read; only mNew == 1 marks the message unread.
		return this.mNew==null || this.mNew!=1;
	}	
	
}
