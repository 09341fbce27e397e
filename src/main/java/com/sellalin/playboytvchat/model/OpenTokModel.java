/*
 * Holds one OpenTok session id and token, timing values, a reference string and an attached error
 * record. It answers whether the token has expired or whether an error was reported.
 */
package com.sellalin.playboytvchat.model;

import android.util.Log;

import com.sellalin.common.dom.DocumentObject;

public class OpenTokModel extends DocumentObject {
	public static final String TAG = "OpenTokModel";

	private static final long serialVersionUID = -46703418608788818L;

	private String session;
	private String token;
	private Long expires;
	private Long expiresInSeconds;
	/**
	 * hasTokenExpired subtracts this from the current time in seconds, so it has to be stored in
	 * epoch seconds, not milliseconds.
	 */
	private long created;
	private String reference;
	private OpenTokErrorModel errorModel;
	
	
	public OpenTokModel() {
		super(TAG);
		errorModel = new OpenTokErrorModel();
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	public Long getExpiresInSeconds() {
		return expiresInSeconds;
	}

	public void setExpiresInSeconds(Long expiresInSeconds) {
		this.expiresInSeconds = expiresInSeconds;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public OpenTokErrorModel getErrorModel() {
		return errorModel;
	}

	public void setErrorModel(OpenTokErrorModel errorModel) {
		this.errorModel = errorModel;
	}

	/**
	 * False when there is no error record or when the record has no message.
	 */
	public boolean hasErrors() {
		return (errorModel == null || !errorModel.hasErrorMessage()) ? false : true;
	}

	/**
	 * The token's age is the current time in seconds minus created. A missing lifetime is filled
	 * in as 1800 and stored, so this check also changes the field. Example: created 1000, now 2800
	 * and lifetime 1800 give an age of 1800, which counts as expired because the test is >=.
	 */
	public boolean hasTokenExpired() {
		long currentTimeSeconds = System.currentTimeMillis() / 1000;
		Log.i(TAG, "expiresInSeconds: " + expiresInSeconds);
		if (expiresInSeconds == null)
			expiresInSeconds = 1800L;

		if ((expiresInSeconds == null || currentTimeSeconds - created >= expiresInSeconds)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the session, the token and the errors, and sets expires to 0. It leaves created,
	 * expiresInSeconds and reference as they were, so hasTokenExpired still uses the old timing.
	 */
	@Override
	public void reset() {
		Log.e(TAG, "reset");
		session = null;
		token = null;
		expires = 0L;
		errorModel = new OpenTokErrorModel();
	}

}
