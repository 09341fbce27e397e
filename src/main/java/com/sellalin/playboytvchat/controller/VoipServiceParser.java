/*
 * Reads payment limits, credentials and category names into the VoipServiceModel singleton, and
 * resets that model whenever a parser is constructed. Both constructors register the same three
 * child handlers; the one taking a URL passes it to the superclass instead of the model.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.VoipServiceModel;

public class VoipServiceParser extends DataConfigParser {
	private VoipServiceModel voipService = null;
	
	public VoipServiceParser(String url) {
		super(url);
		
		VoipServiceModel.resetModel();
		// voipService is read after resetModel(), so the handlers write into whatever instance
		// getInstance() returns after the reset.
		voipService = VoipServiceModel.getInstance();
		
		// Instance field initialisers run after the superclass constructor and before this body,
		// so the handler fields are already set here.
		addChild(paymentParser);
		addChild(credentialsParser);
		addChild(categoryParser);
	}
	
	public VoipServiceParser() {
		super(VoipServiceModel.getInstance());
		
		VoipServiceModel.resetModel();
		voipService = VoipServiceModel.getInstance();
		
		addChild(paymentParser);
		addChild(credentialsParser);
		addChild(categoryParser);
	}
	
	ElementHandler paymentParser = new ElementHandler("payment") {
		public void onElementStart() {
			voipService.setBalance(getIntAttribute("balance"));
			voipService.setCost(getIntAttribute("cost"));
			voipService.setMaxDuration(getIntAttribute("max_duration"));
			voipService.setMinBalance(getIntAttribute("min_balance"));
			voipService.setMinDuration(getIntAttribute("min_duration"));
			voipService.setPossibleDuration(getIntAttribute("possible_duration"));
			voipService.setMinUnits(getIntAttribute("min_units"));
			voipService.setPossibleUnits(getIntAttribute("possible_units"));
		}
	};
	
	ElementHandler credentialsParser = new ElementHandler("credentials") {
		public void onElementStart() {
			voipService.setUsername(getAttributeValue("username"));
			voipService.setPassword(getAttributeValue("password"));
			// Stamps the credentials with the current wall-clock time in milliseconds at the
			// moment the element is parsed.
			voipService.setLastUpdate(System.currentTimeMillis());
		}
	};
	
	/**
	 * The VoIP service's document is not the app's data: the app's DataModel (photo and stream
	 * paths) stays as the config gave it.
	 */
	@Override
	public void onElementEnd() {
	}

	ElementHandler categoryParser = new ElementHandler("category") {
		public void onElementStart() {
			voipService.setCategoryMain(getAttributeValue("main"));
			voipService.setCategoryFallback(getAttributeValue("fallback"));
		}
	};
}
