/*
 * Parses a <limits> element into the application-wide limits model fetched once at construction. A
 * <messages> start creates a new message-limits model, each <limit> inside it adds a limit built
 * from its type, all, used and valid_to attributes, and the messages end stores the collected
 * model, replacing any earlier one.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.LimitMessagesModel;
import com.sellalin.playboytvchat.model.LimitModel;
import com.sellalin.playboytvchat.model.LimitsModel;

public class LimitsParser extends ElementHandler {

	private LimitMessagesModel messagesModel = null;
	private LimitsModel limitsModel = null;

	public LimitsParser() {
		super("limits");
		limitsModel = ApplicationModel.getInstance().getLimitsModel();		
		addChild(createLimitsElement());
	}

	private ElementHandler createLimitsElement() {		
		ElementHandler messages = new ElementHandler("messages") {		
			@Override
			public void onElementStart() {
				messagesModel = new LimitMessagesModel();
			}

			@Override
			public void onElementEnd() {
				limitsModel.setLimitMessageModel(messagesModel);
			}
		};

		ElementHandler limit = new ElementHandler("limit") {		
			@Override
			public void onElementStart() {
				LimitModel limitModel = new LimitModel();
				limitModel.setType(getAttributeValue("type"));
				limitModel.setAll(getIntAttribute("all"));
				limitModel.setUsed(getIntAttribute("used"));
				limitModel.setValidTo(getDateAttribute("valid_to"));
				// The limit handler is registered only under <messages>, whose start has already
				// created messagesModel.
				messagesModel.addLimit(limitModel);
				Log.d("LimitParser", limitModel.getType() + " limit added");
			}					
		};			
		messages.addChild(limit);
		
		return messages;
	}
}
