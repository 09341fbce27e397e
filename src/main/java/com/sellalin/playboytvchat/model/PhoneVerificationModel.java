/*
 * Groups three phone verification lines: a default dial line, a dial line and a text line. The
 * constructor creates each one empty and they are exposed only through getters, so callers fill
 * them in place and the references never change.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class PhoneVerificationModel extends DocumentObject {
	public static final String TAG = "PhoneVerificationModel";
	
	private static final long serialVersionUID = 1627400346760078186L;
	
	private PhoneVerificationLineModel mDefaultDialLine = null;
	private PhoneVerificationLineModel mDialLine = null;
	private PhoneVerificationLineModel mTextLine = null;

	public PhoneVerificationModel() {
		super(TAG);
		
		mDefaultDialLine = new PhoneVerificationLineModel();
		mDialLine = new PhoneVerificationLineModel();
		mTextLine = new PhoneVerificationLineModel();
	}
	
	public PhoneVerificationLineModel getDefaultDialLine() { return mDefaultDialLine; }
	public PhoneVerificationLineModel getDialLine() { return mDialLine; }
	public PhoneVerificationLineModel getTextLine() { return mTextLine; }
}
