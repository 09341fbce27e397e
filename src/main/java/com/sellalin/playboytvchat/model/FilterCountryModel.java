/*
 * Holds one country for location filtering: a code, a display name and its cities. Cities are
 * appended in order with addCity, and getCity looks one up by exact name.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class FilterCountryModel extends DocumentObject {
	private static final long serialVersionUID = 8673890150106077784L;

	public static final String TAG = "FilterCountryModel";

	private String mCode = null;
	private String mName = null;
	/**
	 * Created in the constructor, so it is empty rather than null for a new country.
	 */
	private List<FilterCityModel> mCites = null;
	
	public FilterCountryModel() {
		super(TAG);
		
		mCites = new ArrayList<FilterCityModel>();
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	@Override
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public List<FilterCityModel> getCites() {
		return mCites;
	}
	
	public void addCity(FilterCityModel city) {
		mCites.add(city);
	}
	
	public boolean hasCities() {
		return mCites != null && mCites.size() > 0;
	}
	
	/**
	 * Scans in insertion order and returns the first city whose name equals the argument exactly,
	 * case included, or null if none does. Each stored city must have a non-null name, because
	 * getName() is called on it directly.
	 */
	public FilterCityModel getCity(String cityName) {
		for (FilterCityModel model : mCites) {
			if (model.getName().equals(cityName)) { 
				return model;
			}
		}
		
		return null;
	}
}
