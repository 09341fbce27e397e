/*
 * Handles the "data" root element and only logs when it starts; subclasses such as LoginParser add
 * child handlers for its contents.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.DataModel;

public class DataParser extends ElementHandler{
	
	public DataParser(DataModel data) {
		super("data");
		Log.e("***DataParser***","data");
	}

	
	@Override
	public void onElementStart() {
		Log.e("MaleforceDataParser", "handleStartElement:Data");
	}
	
}
