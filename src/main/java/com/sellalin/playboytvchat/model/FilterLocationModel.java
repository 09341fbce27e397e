/*
 * Holds the country list used for location filtering, the last chosen country and city positions,
 * and the time of the last refresh. isTimeToUpdate combines the list and the timestamp to decide
 * whether the list should be fetched again, and resetModel empties the list so the next check asks
 * for a refresh.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class FilterLocationModel extends DocumentObject {
	private static final long serialVersionUID = 664597644474311414L;

	private List<FilterCountryModel> mCountries = null;
	private int mLastSelectedPosition = 0;
	private int mLastCityPosition = 0;
	/**
	 * Milliseconds since the epoch, compared with System.currentTimeMillis(); 0 means never
	 * updated.
	 */
	private long mLastUpdate = 0L;
	
	public FilterLocationModel() {
		super("FilterLocationModel");
		mCountries = new ArrayList<FilterCountryModel>();
	}

	public List<FilterCountryModel> getCountries() {
		return mCountries;
	}
	
	public void addCountry(FilterCountryModel country) {
		mCountries.add(country);
	}
	
	public boolean hasCountries() {
		return mCountries != null && mCountries.size() > 0;
	}
	
	/**
	 * First country whose name equals the argument exactly, case included, or null; each stored
	 * country needs a non-null name or the lookup throws.
	 */
	public FilterCountryModel getCountry(String countryName) {
		for (FilterCountryModel model : mCountries) {
			if (model.getName().equals(countryName)) { 
				return model;
			}
		}
		
		return null;
	}

	public int getLastSelectedPosition() {
		return mLastSelectedPosition;
	}

	public void setLastSelectedPosition(int lastSelectedPosition) {
		mLastSelectedPosition = lastSelectedPosition;
	}

	public int getLastCityPosition() {
		return mLastCityPosition;
	}

	public void setLastCityPosition(int lastCityPosition) {
		mLastCityPosition = lastCityPosition;
	}

	public long getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		mLastUpdate = lastUpdate;
	}
	
	/**
	 * An empty list always needs a refresh. Otherwise the list is stale when no update time is set
	 * or when at least 43200000 ms, twelve hours, have passed: an update eleven hours ago gives
	 * false, one twelve hours ago gives true.
	 */
	public boolean isTimeToUpdate() {
		if (!hasCountries()) {
			return true;
		}
		long cTime = System.currentTimeMillis();
		return (mLastUpdate <= 0 || (cTime - mLastUpdate) >= 43200000);
	}

	/**
	 * Replaces only the country list; the saved positions and the last update time are kept, but
	 * hasCountries() is now false, so isTimeToUpdate() returns true.
	 */
	public void resetModel() {
		mCountries = new ArrayList<FilterCountryModel>();
	}
}
