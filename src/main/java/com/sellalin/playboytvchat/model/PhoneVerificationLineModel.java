/*
 * Describes one phone line used for verification: an access code, a number, a tariff name and a
 * keyword. It checks whether enough of these are filled in for the line to serve as a call line or
 * as a text line.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class PhoneVerificationLineModel extends DocumentObject {
	public static final String TAG = "PhoneVerificationLineModel";
	
	private static final long serialVersionUID = 8949017198923878057L;
	
	private String			mAccessCode = null;
	private String			mNumber = null;
	private String			mTariffName = null;
	private String			mKeyword = null;

	public PhoneVerificationLineModel() {
		super(TAG);
	}
	
	/** Return whether the access code and number of the call line are set. **/
	public boolean isValidCallLine() {
		if (mAccessCode != null && mAccessCode.length() > 0) {
			if (mNumber != null && mNumber.length() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * A text line needs everything a call line needs, plus a non-empty keyword. The tariff name is
	 * never checked. Example: an access code and a number with an empty keyword give false.
	 */
	public boolean isValidTextLine() {
		if (isValidCallLine()) {
			if (mKeyword != null && mKeyword.length() > 0)
				return true;
		}
		return false;
	}
	
	public void setAccessCode(String accessCode) { mAccessCode = accessCode; }
	public String getAccessCode() { return mAccessCode; }
	
	public void setNumber(String number) { mNumber = number; }
	public String getNumber() { return mNumber; }
	
	public void setTariffName(String tariffName) { mTariffName = tariffName; }
	public String getTariffName() { return mTariffName; }
	
	public void setKeyword(String keyword) { mKeyword = keyword; }
	public String getKeyword() { return mKeyword; }
}
