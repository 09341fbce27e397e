/*
 * Holds a place as an address, a postcode, and a latitude and longitude, all kept as strings
 * rather than numbers, so any parsing or formatting of coordinates happens elsewhere.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class LocationModel extends DocumentObject{
	public static final String TAG = LocationModel.class.getSimpleName();
	
	private static final long serialVersionUID = -8810032650066163907L;
	
	private String mAddress = null;
	private String mPostcode = null;
	/**
	 * Stored as text exactly as given; no range check is made.
	 */
	private String mLatitude = null;
	private String mLongitude = null;
	
	public LocationModel() {
		super("LocationModel");
	}
	

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}
	public String getAddress() {
		return mAddress;
	}
	/**
	 * Null and empty text count the same here, as no address; hasPostcode follows the same rule.
	 */
	public boolean hasAddress() {
		return mAddress != null && mAddress.length() > 0;
	}
	
	public void setLatitude(String mLatitude) {
		this.mLatitude = mLatitude;
	}
	public String getLatitude() {
		return mLatitude;
	}
	
	public void setLongitude(String mLongitude) {
		this.mLongitude = mLongitude;
	}
	public String getLongitude() {
		return mLongitude;
	}
	
	public void setPostcode(String postcode) {
		this.mPostcode = postcode;
	}
	public String getPostcode() {
		return mPostcode;
	}
	public boolean hasPostcode() {
		return mPostcode != null && mPostcode.length() > 0;
	}
}
