/*
 * Maps a numeric font style to a bundled font file and applies it to a TextView, loading fonts
 * through the Typefaces cache.
 */
package com.sellalin.nas.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceHelper
{
	public static Typeface getTypefaceForStyle(Context pContext, int pFontStyle)
	{
		Typeface tf = null ;

		// Styles 1 and 2 both pick the bold file; every other value picks the light file.
		if (pFontStyle == 1)
		{
			tf = Typefaces.loadTypeface(pContext, "raleway_bold.ttf");
		}
		else if (pFontStyle == 2)
		{
			tf = Typefaces.loadTypeface(pContext, "raleway_bold.ttf");
		}
		else
		{
			tf = Typefaces.loadTypeface(pContext, "montserrat_light.ttf");
		}

		return tf ;
	}

	public static void applyTypeface(Context pContext, TextView pTextView, int pFontStyle)
	{
		Typeface tf = getTypefaceForStyle(pContext, pFontStyle) ;

		if (tf != null && pTextView != null)
		{
			pTextView.setTypeface(tf);
		}
	}

}
