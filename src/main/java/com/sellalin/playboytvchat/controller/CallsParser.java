/*
 * Fills the application's shared CallsModel from a response that lists calls under calls_from and
 * calls_to. Each section has a CallParser bound to its own collection. It builds one CallModel per
 * call element, attaches the nested user, and adds the finished call to that collection.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.dom.DocumentCollection;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.CallModel;
import com.sellalin.playboytvchat.model.CallsModel;
import com.sellalin.playboytvchat.model.UserModel;

public class CallsParser extends DataConfigParser {
	
	private CallsModel calls = null;
	
	public CallsParser() {
		super(ApplicationModel.getInstance().getCallsModel());
	
		calls = ApplicationModel.getInstance().getCallsModel();
		
		ElementHandler callsFrom = new ElementHandler("calls_from");
		addChild(callsFrom);
		callsFrom.addChild(new CallParser(calls.getCallsFrom()));
		
		ElementHandler callsTo = new ElementHandler("calls_to");
		addChild(callsTo);
		callsTo.addChild(new CallParser(calls.getCallsTo()));
	}
	
	public void onElementStart() {
		Log.d("CallsParser", "handleStartElement");
		// The reset comes before the superclass handler, so calls from an earlier response are
		// cleared while anything that handler writes into the same model is kept.
		calls.reset();
		super.onElementStart();
		Log.d("CallsParser", "handleStartElement " + calls.getPhotosPath());
	}
	
	private class CallParser extends ElementHandler implements UserParser.UserListener {
		private CallModel call = null;
		
		private DocumentCollection<CallModel> callList = null;
		
		public CallParser(DocumentCollection<CallModel> callList) {
			super("call");
			
			this.callList = callList;
			
			addChild(new UserParser(this));
		}
		
		public void onElementStart() {
			call = new CallModel();

			call.setNumber(getAttributeValue("number"));
			call.setDate(getDateAttribute("date"));
			call.setDuration(getIntAttribute("duration"));
			call.setResult(getIntAttribute("result"));
			Log.d("CallsParser.CallsListParser", "handleStartElement() " + getName());
		}
		
		public void onElementEnd() {
			callList.addDocument(call);
			call = null;
		}

		/**
		 * call is set only between the start and end of a call element, so the user element must
		 * be nested inside a call.
		 */
		public void onUserParsed(UserModel user) {
			call.setUser(user);
		}
	}
}
