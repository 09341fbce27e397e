/*
 * Records one call: the user involved, when it happened, the number, a duration and a result code.
 * The result code is one of the CALL_RESULT_ constants, and getResultResource turns it into a
 * string resource id for display.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.xpandedlibrary.R;

import java.util.Date;

public class CallModel extends DocumentObject {

	private static final long serialVersionUID = 7618175428202995200L;

	public static final int CALL_RESULT_ERROR = 0;
	public static final int CALL_RESULT_MISSED_CALL = 1;
	public static final int CALL_RESULT_ANSWERED = 2;
	public static final int CALL_RESULT_HANGUP = 3;
	public static final int CALL_RESULT_CHECK = 4;
	
	private UserModel mUser = null;
	private Date mDate = null;
	private String mNumber = null;
	private Integer mDuration = null;
	/**
	 * Boxed so it can stay unset; it holds one of the CALL_RESULT_ values once assigned.
	 */
	private Integer mResult = null;
	
	public CallModel() {
		super("CallModel");
	}
	
	public void setUser(UserModel user) {
		mUser = user;
	}
	
	public UserModel getUser() {
		return mUser;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public void setNumber(String number) {
		mNumber = number;
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public void setDuration(Integer duration) {
		mDuration = duration;
	}
	
	public Integer getDuration() {
		return mDuration;
	}
	
	public void setResult(Integer result) {
		mResult = result;
	}
	
	public Integer getResult() {
		return mResult;
	}
	
	/**
	 * The switch unboxes mResult, so a result must be set before this is called or a
	 * NullPointerException is thrown. CALL_RESULT_CHECK and any unlisted code fall through to the
	 * empty string resource.
	 */
	public int getResultResource() {
		switch (mResult) {
			case CALL_RESULT_ERROR:
				return R.string.call_log_error;
			case CALL_RESULT_MISSED_CALL:
				return R.string.call_log_missed_call;
			case CALL_RESULT_ANSWERED:
				return R.string.call_log_answered;
			case CALL_RESULT_HANGUP:
				return R.string.call_log_answered;
		}
		
		return R.string.empty;
	}
}
