/*
 * Caches fonts loaded from app assets by file name, so each successfully loaded file is read once.
 */
package com.sellalin.nas.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces
{
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(Context context, String fileName)
	{
        // Locking the cache makes check, load and store one step, so two threads cannot load the
        // same file twice.
        synchronized (typefaceCache)
		{
			if (!typefaceCache.containsKey(fileName))
			{
				try
				{
					Typeface t = Typeface.createFromAsset(context.getAssets(), fileName);
					typefaceCache.put(fileName, t);
                }
				catch (Exception e)
				{
                    Log.e("Typefaces", "Could not get typeface '" + fileName + "' because " + e.getMessage());
                    // Failures are not cached, so a later call tries the asset again.
                    return null;
                }
            }
            return typefaceCache.get(fileName);
        }
    }
}
