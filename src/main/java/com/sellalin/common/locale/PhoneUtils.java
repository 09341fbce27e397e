/*
 * Reads the device's country and telephony support from Android system services. getCountryCode
 * tries the SIM country, then the network country, then the configured locale. It returns the
 * first non-empty one in upper case, or an empty string.
 */
package com.sellalin.common.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class PhoneUtils {

	public static String getCountryCode(Context context) {
		if (context == null) {
			return "";
		}
		// When getSystemService gives null, both telephony sources are skipped and only the locale
		// is tried.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Telephony manager available?
		if (tm != null) {
			
			// get country code from SIM
			String simCountry = tm.getSimCountryIso();
			if ((simCountry != null) && (simCountry.length() > 0)) {
				return simCountry.toUpperCase();
			}
			
			// try network country
			simCountry = tm.getNetworkCountryIso();
			if ((simCountry != null) && (simCountry.length() > 0)) {
				return simCountry.toUpperCase();
			}
			
		}

		// fall back to locale
		String simCountry = context.getResources().getConfiguration().locale.getCountry();
		if ((simCountry != null) && (simCountry.length() > 0)) {
			return simCountry.toUpperCase();
		}

		return "";
	}

	@SuppressWarnings({"unused"})
	public static Boolean hasTelephony(Context context) {

		Boolean ret = false;

		// Don't trust TelephonyManager-less phones
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}

		ret = false;
		try {
			
			@SuppressWarnings("rawtypes")
			Class[] mSig = new Class[1];
			mSig[0] = String.class;
			Method m = pm.getClass().getMethod("hasSystemFeature", mSig);

			String name = new String("android.hardware.telephony");
			Object retObj = m.invoke(pm, name);

			if (retObj instanceof Boolean) {
			      ret = new Boolean(((Boolean) retObj).booleanValue());
			} 

        } catch (NoSuchMethodException nsm) {
            ret = false;
        } catch (Exception e) {
            ret = false;
        }

		return ret;
	} //hasTelephony

}
