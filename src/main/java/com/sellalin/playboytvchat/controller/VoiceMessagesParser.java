/*
 * Fills the application's shared VoiceMessagesModel from a messages element. Each message element
 * becomes a VoiceMessageModel with its attributes and nested user, and is added to the model when
 * the element ends.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoiceMessageModel;
import com.sellalin.playboytvchat.model.VoiceMessagesModel;

public class VoiceMessagesParser extends DataConfigParser {
	private VoiceMessagesModel voiceMessages = null;
	
	
	public VoiceMessagesParser() {
		
		super(ApplicationModel.getInstance().getVoiceMessagesModel());
		voiceMessages = ApplicationModel.getInstance().getVoiceMessagesModel();
	
		ElementHandler messagesParser = new ElementHandler("messages") ;
		messagesParser.addChild(new VoiceMessageParser());
		addChild(messagesParser);
	}
	
	
	
	public void onElementStart() {
		Log.d("VoiceMessagesParser", "handleStartElement() - resetting model");
		// The reset comes before the superclass handler, so messages of an earlier response are
		// cleared while anything the superclass writes into the same model is kept.
		voiceMessages.reset();
		super.onElementStart();
		Log.d("VoiceMessagesParser", "handleStartElement() " + voiceMessages.getVoicemailPath());
	}
	
	private class VoiceMessageParser extends ElementHandler implements UserParser.UserListener {
		private VoiceMessageModel voiceMessage = null;
		
		public VoiceMessageParser() {
			super("message") ;
			addChild(new UserParser(this));
		}
		
		public void onElementStart() {
			voiceMessage = new VoiceMessageModel();
			voiceMessage.setId(getLongAttribute("id"));
			voiceMessage.setDate(getDateAttribute("date"));
			voiceMessage.setNumber(getAttributeValue("number"));
			voiceMessage.setSaved(getIntAttribute("saved"));
			voiceMessage.setNew(getIntAttribute("new"));
		}
		
		public void onElementEnd() {
			voiceMessages.addVoiceMail(voiceMessage);
			voiceMessage = null;
		}
		
		/**
		 * voiceMessage exists only between a message's start and end, so the user element must be
		 * nested inside a message.
		 */
		public void onUserParsed(UserModel user) {
			voiceMessage.setUser(user);
		}
	}
}
