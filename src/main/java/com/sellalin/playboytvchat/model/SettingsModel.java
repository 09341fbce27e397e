/*
 * Holds user preferences and the unit system, and converts stored weights and heights for display.
 * Weights enter in pounds and heights in centimetres. In metric mode weights are converted to
 * kilograms; in imperial mode heights become feet and inches. Conversions round through a shared
 * DecimalFormat and fall back to truncation if the formatted text cannot be parsed.
 */
package com.sellalin.playboytvchat.model;

import android.content.Context;
import android.util.Log;

import com.sellalin.common.dom.DocumentObject;

import java.text.DecimalFormat;

public class SettingsModel extends DocumentObject {

	public static final String TAG = "SettingsModel";
	
	private static final long serialVersionUID = -8326896928751433189L;
	public static final int IMPERIAL = 0;
	public static final int METRIC = 1;

	private static float poundsPerKilogram = 2.2046225f;
	private static float kilogramsPerPound = 0.453592370f;

	public static final String KG_SYMBOL = "kg";
	public static final String POUND_SYMBOL = "lbs";

	public static final String CENTIMETER_SYMBOL = "cm"; // Metric
	public static final String INCH_SYMBOL = "in"; // Imperial

	private static final DecimalFormat wholeNumberFormat = new DecimalFormat("#,##0");
	/**
	 * Only IMPERIAL (0) and METRIC (1) are named. The unit methods test only for IMPERIAL, so any
	 * value other than 0 is treated as metric.
	 */
	private int mImperialOrMetric = IMPERIAL;

	private boolean mAllowLocationServices = false;
	private String mUsername = null;
	private String mPassword = null;
	private String mGender = null;
	private boolean mNotificationsEnabled = true;
	private String mNetworkCode = null;
	private String mCountryCode = null;
	private boolean mPreferredVoiceConnection = false;
	private boolean mNotificationFlirtEnabled = true;
	private boolean mNotificationHotlistEnabled = true;

	public void setImperialOrMetric(int mImperialOrMetric) {
		this.mImperialOrMetric = mImperialOrMetric;
	}

	public int getImperialOrMetric() {
		return mImperialOrMetric;
	}

	public SettingsModel() {
		super(TAG);
	}

	/**
	 * Both methods only log the call, and internalize always returns false.
	 */
	public void externalize(Context theContext) {
		Log.d(TAG, "externalize()");
	}

	public boolean internalize(Context theContext) {
		Log.d(TAG, "internalize()");
		return false;
	}

	/**
	 * The primitive field is set by unboxing, so passing null throws NullPointerException; the
	 * same holds for the other Boolean setters backed by primitives.
	 */
	public void setAllowLocationServices(Boolean value) {
		this.mAllowLocationServices = value;
	}
	public Boolean getAllowLocationServices() {
		return mAllowLocationServices;
	}

	public void setUsername(String value) {
		this.mUsername = value;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public void setPassword(String value) {
		this.mPassword = value;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public boolean hasUsernameAndPassword() {
		// Both strings must be non-null and non-empty; values made only of whitespace still pass.
		return ((mUsername != null) && (mUsername.length() > 0)) && ((mPassword != null) && (mPassword.length() > 0));
	}
	
	public void setCountryCode(String value) {
		this.mCountryCode = value;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}

    // TODO Change to Preferred Gender?
	public void setLookingFor(String value) {
		this.mGender = value;
	}
	
	public String getLookingFor() {
		return mGender;
	}
	
	public boolean isLookingForGuys() {
		// The match ignores case, so "Male" and "MALE" both count, while null gives false.
		return ((mGender != null) && (mGender.equalsIgnoreCase("male")));
	}
	
	public void setNotificationsEnabled(Boolean value) {
		this.mNotificationsEnabled = value;
	}
	
	public Boolean getNotificationsEnabled() {
		return mNotificationsEnabled;
	}

	/**
	 * @return the networkCode
	 */
	public String getNetworkCode() {
		return mNetworkCode;
	}

	/**
	 * @param networkCode
	 *            the networkCode to set
	 */
	public void setNetworkCode(String networkCode) {
		this.mNetworkCode = networkCode;
	}

	/**
	 * @param preferredVoice
	 *            the preferredVoice to set
	 */
	public void setPreferredVoiceConnection(Boolean preferredVoice) {
		this.mPreferredVoiceConnection = preferredVoice;
	}

	/**
	 * @return the preferredVoice
	 */
	public Boolean getPreferredVoiceConnection() {
		return mPreferredVoiceConnection;
	}

	public boolean isNotificationFlirtEnabled() {
		return mNotificationFlirtEnabled;
	}

	public void setNotificationFlirtEnabled(boolean notificationFlirtEnabled) {
		mNotificationFlirtEnabled = notificationFlirtEnabled;
	}

	public boolean isNotificationHotlistEnabled() {
		return mNotificationHotlistEnabled;
	}

	public void setNotificationHotlistEnabled(boolean notificationHotlistEnabled) {
		mNotificationHotlistEnabled = notificationHotlistEnabled;
	}

	public String getWeightUnit() {
		return mImperialOrMetric == IMPERIAL ? POUND_SYMBOL : KG_SYMBOL;
	}

	public String getHeightUnit() {
		return mImperialOrMetric == IMPERIAL ? INCH_SYMBOL : CENTIMETER_SYMBOL;
	}

	public boolean isImperial() {
		return mImperialOrMetric == IMPERIAL;
	}

	/**
	 * Convert from pounds to kg
	 */
	public int convertFromPounds(int weightInPounds) {
		int result = weightInPounds;
		// Imperial mode returns the value as pounds. Metric mode converts it: 150 lbs times
		// 0.45359237 is 68.04, which rounds to 68.
		if (getWeightUnit().equalsIgnoreCase(KG_SYMBOL)) {
			result = SettingsModel.roundToCeroDigit(result * kilogramsPerPound);
		}
		return result;
	}

	/**
	 * Convert from KG to Pounds
	 */
	public int convertToPounds(int weightInKG) {
		int result = weightInKG;
		if (getWeightUnit().equalsIgnoreCase(KG_SYMBOL)) {
			// For example, 70 kg times 2.2046225 is 154.32, which rounds to 154. In imperial mode
			// the input is returned unchanged.
			result = SettingsModel.roundToCeroDigit((weightInKG * poundsPerKilogram));
		}
		return result;
	}

	public static int roundToCeroDigit(float value) {
		int result = 0;
		try {
			// The pattern has no fraction digits, so formatting rounds half-even: 68.5 gives 68
			// and 69.5 gives 70.
			String stringResult = wholeNumberFormat.format(value);
			Float floatResult = Float.valueOf(stringResult);
			result = (int)floatResult.floatValue();
		} catch (NumberFormatException e) {
			result = (int)value;
			e.printStackTrace();
		}
		return result;
	}

	public String getConvertedWeight(int weightInPounds) {
		if (this.getWeightUnit().equalsIgnoreCase(SettingsModel.KG_SYMBOL)) {
			return convertFromPounds(weightInPounds) + " " + KG_SYMBOL;
		} else {
			return weightInPounds + " " + POUND_SYMBOL;
		}
	}

	public String getConvertedHeight(int heightInCM) {
		if (this.getHeightUnit().equalsIgnoreCase(SettingsModel.INCH_SYMBOL)) {
			// Imperial heights are shown as feet and inches; metric shows the stored centimetres
			// as given.
			return convertCentimeterToFeetInches(heightInCM);
		} else {
			return String.valueOf(heightInCM) + " " + CENTIMETER_SYMBOL;
		}
	}

	public static String convertCentimeterToFeetInches(
			float heightInCM) {
		// Converts centimetres to inches, then truncates both parts: 180 cm is 70.87 in, giving 5
		// feet and 10 inches, printed as 5'10 without an inch mark.
		float height = (float)(heightInCM * 0.39370078740157477);
		return String.valueOf((int)(height / 12))
				+ "'"
				+ String.valueOf((int)(height % 12));
	}

}
