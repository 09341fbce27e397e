/*
 * Tracks one usage quota: how many of an allowed number have been used, and the date until which
 * the quota applies. Each check compares the remaining count, mAll minus mUsed, and the current
 * time. Only isLastMessageFree changes state, by counting an attempt, so calling it before
 * isNextMessagePaid changes that method's result.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

public class LimitModel extends DocumentObject {
	public static final String TAG = LimitModel.class.getSimpleName();
	
	private static final long serialVersionUID = -8867340041003650861L;
	
	private Date mValidTo;
	private Integer mUsed;
	private Integer mAll;
	private String mType;
	
	public LimitModel() {		
		super("LimitModel");
	}

	
	public Date getValidTo() {
		return mValidTo;
	}
	public void setValidTo(Date mValidTo) {
		this.mValidTo = mValidTo;
	}

	
	public Integer getUsed() {
		return mUsed;
	}
	public void setUsed(Integer mUsed) {
		this.mUsed = mUsed;
	}

	
	public Integer getAll() {
		return mAll;
	}
	public void setAll(Integer mAll) {
		this.mAll = mAll;
	}

	
	public String getType() {
		return mType;
	}
	public void setType(String mType) {
		this.mType = mType;
	}
	
	// Indicates if next message is the last free message
	public boolean isLastMessageFree() {
		boolean retBool = false;
		
		// Once all three fields are set, the attempt is counted whether or not the quota has
		// expired; with mAll 5 and mUsed 4 this returns true and leaves mUsed at 5.
		if (this.mValidTo != null && this.mUsed != null && this.mAll != null) {
			Date currDate =  new Date();
			if (this.mValidTo.after(currDate)) {
				if (this.mAll - this.mUsed == 1) {
					retBool = true;
				}
			} 
			// count this attempt as used
			this.mUsed++;
		}

		return retBool;
	}
	
	public boolean isNextMessagePaid() {
		boolean retBool = false;
		
		if (this.mValidTo != null && this.mUsed != null && this.mAll != null) {
			Date currDate =  new Date();
			if (this.mValidTo.after(currDate)) {
				// Zero or fewer remaining means paid; an expired or incomplete quota always
				// reports not paid.
				if (this.mAll - this.mUsed <= 0) {
					retBool = true;
				}
			} 
		}

		return retBool;
	}
	
	public boolean isModelValid() {
		boolean retBool = false;
		if (this.mValidTo != null && this.mUsed != null && this.mAll != null) {
			Date currDate =  new Date();
			if (this.mValidTo.after(currDate)) {
				retBool = true;
			}
		}
		return retBool;
	}
	
	public boolean isCurrentMessageFree() {
		boolean retBool = false;
		if (isModelValid()) {
			if (this.mAll - this.mUsed > 0) {
				retBool = true;
			}
		}
		return retBool;
	}
}
