/*
 * Parses a response that may hold either an <error> element or the document the delegate handler
 * expects, both registered as root children. The error's id and message are stored, and
 * isAuthorisationRequired compares the id to AUTHORISATION_REQUIRED ignoring case, giving false
 * when no error was parsed.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.RootElementHandler;

public class ErrorParser extends RootElementHandler {

	private String errorId = null;
	private String errorMessage = null;
		
	public ErrorParser(ElementHandler delegateElem) {
		addChild(new ElementHandler("error") {			
			@Override
			public void onElementStart() {
				setErrorId(getAttributeValue("id"));
				setErrorMessage(getAttributeValue("message"));
				Log.d("ErrorParser", "error detected: " + errorMessage);
			}
		});
		addChild(delegateElem);
	}
	
	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public boolean isAuthorisationRequired() {		
		return errorId!=null && errorId.equalsIgnoreCase("AUTHORISATION_REQUIRED");
	}

}
