package com.sellalin.playboytvchat.model;

import java.io.Serializable;

/**
 * The <error id message/> of an OpenTok session reply, filled by OpenTokErrorParser.
 */
public class OpenTokErrorModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorId;
	private String errorMessage;

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean hasErrorMessage() {
		return errorMessage != null;
	}

	/**
	 * As ErrorParser: the id compared ignoring case.
	 */
	public boolean hasAuthorizationError() {
		return errorId != null && errorId.equalsIgnoreCase("AUTHORISATION_REQUIRED");
	}
}
