/*
 * Holds one city for location filtering, an id and a display name. getName is overridden to return
 * this name rather than the fixed name given to the base object.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class FilterCityModel extends DocumentObject {
	private static final long serialVersionUID = 3494431127977470681L;

	/**
	 * Starts at 0 rather than null, so an unset city has id 0.
	 */
	private Long mCityId = 0L;
	private String mName = null;

	public FilterCityModel() {
		super("FilterCityModel");
	}

	public Long getCityId() {
		return mCityId;
	}

	public void setCityId(Long cityId) {
		mCityId = cityId;
	}

	@Override
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
