/*
 * Rebuilds the filter's country list from a <countries> element: each <country> start makes a new
 * country from its "code" attribute, its trimmed text becomes the name, and its end adds it to the
 * filter's location model, with the country field holding it between callbacks.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.FilterCountryModel;
import com.sellalin.playboytvchat.model.UserFilterModel;

public class CountriesParser extends ElementHandler {

	private FilterCountryModel country = null;
	UserFilterModel userFilter;
	
	public CountriesParser(UserFilterModel userFilter) {
		super("countries");
		this.userFilter = userFilter;
		// Clearing here means that building the parser already discards any previously loaded
		// countries.
		this.userFilter.getFilterLocationModel().resetModel();
		
		addChild(createCountryElement());
	}

	private ElementHandler createCountryElement() {
		return new ElementHandler("country") {
			
			@Override
			public void onElementStart() {
				country = new FilterCountryModel();
				country.setCode(getAttributeValue("code"));
			}
			
			@Override
			public void onText(String s) {
				// the element text is the country name
				if (s!=null) {
					String name = s.trim();
					country.setName(name);
				}
			}
			
			@Override
			public void onElementEnd() {
				userFilter.getFilterLocationModel().addCountry(country);
			}
			
		};
	}
	
}
