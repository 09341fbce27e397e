/*
 * Reads the market development key from the library's string resources through the given context.
 */
package com.sellalin.playboytvchat.iap;

import android.content.Context;

import com.sellalin.xpandedlibrary.R;

public class MarketKeyProvider {
	
	public static String getMarketDevelopmentKey(Context context){
		return context.getString(R.string.market_development_key);
	}
}
