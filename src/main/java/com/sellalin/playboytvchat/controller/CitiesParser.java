/*
 * Fills a given country with the cities listed under a <cities> element. Each <city> start creates
 * a new city with its id from the "id" attribute, its text sets the trimmed name, and its end adds
 * the city to the country; the city field carries it between these callbacks.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.FilterCityModel;
import com.sellalin.playboytvchat.model.FilterCountryModel;

public class CitiesParser extends ElementHandler {
	
	private FilterCountryModel country = null;
	private FilterCityModel city = null;
	
	public CitiesParser(FilterCountryModel country) {
		super("cities");
		this.country = country;
		addChild(createCityElement());
	}

	private ElementHandler createCityElement() {
		return new ElementHandler("city") {
			
			@Override
			public void onElementStart() {
				city = new FilterCityModel();
				city.setCityId(getLongAttribute("id"));
			}
			
			@Override
			public void onText(String s) {
				// the element text is the city name
				if (s!=null) {
					String name = s.trim();
					city.setName(name);
				}
			}
			
			@Override
			public void onElementEnd() {
				country.addCity(city);
			}
			
		};
	}

}
