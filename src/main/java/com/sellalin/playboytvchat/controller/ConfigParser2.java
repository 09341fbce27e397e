/*
 * Builds the handler tree for a configuration response and fills shared models from it: the
 * logged-in user, the hotlist, the profile option registry and the mobile settings. Nested
 * handlers pass state to each other through fields of this parser. profile_settings sets
 * profileSettings, each select builds profileSelection, its option children fill it, and it is
 * stored when the select ends. Each setting records its id in currentSettingName for the text
 * handler that follows. The settings model is reset while the parser is built, while the option
 * registry and the hotlist are reset when their elements start.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MobileSettingsModel;
import com.sellalin.playboytvchat.model.Option;
import com.sellalin.playboytvchat.model.OptionRegistry;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.hotlist.HotlistModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigParser2 extends DataConfigParser implements UserParser.UserListener {

	/**
	 * Static formats shared by every instance, used by parseDate2 in the order it tries them.
	 */
	private static SimpleDateFormat 	dateTimeFormat2 		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat 	dateTimeZoneFormat2		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
	private static SimpleDateFormat 	dateFormat2 			= new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat 	timeFormat2 			= new SimpleDateFormat("HH:mm");
	
	private LoginModel loginModel = null;
	private HotlistModel hotlistModel = null;
	
	private OptionRegistry profileSettings = null;
	private Option profileSelection = null;
	
	private MobileSettingsModel	mobileSettings			= null;
	/**
	 * Id of the last setting element started; its onText reads it to decide whether the text is a
	 * date or an integer.
	 */
	private String	currentSettingName	= null;
	
	public ConfigParser2(LoginModel loginModel){
		super(loginModel, true);
		this.loginModel = loginModel;	
		// The hotlist model is fetched once here, so the handlers below write to the model the
		// application held when this parser was built.
		this.hotlistModel = ApplicationModel.getInstance().getHotlistModel();		
		addChild(new UserParser(this));

		addChild(createVodStreamElement());
		addChild(createMobileSettingsParser());	
		
		ElementHandler hotlistParser = new ElementHandler("hotlist") {
			@Override
			public void onElementStart() {
				Log.i("MaleforceConfigParser", "hotlist:handleStartElement");
				// The hotlist is reset before its item children add users.
				hotlistModel.reset();
			}	
		};
		
		ElementHandler itemParser = new ElementHandler("item") {
			@Override
			public void onElementStart() {
				// Each item adds a new UserModel that carries only its id attribute.
				Long memberID = getLongAttribute("id");
				UserModel hotlistedUser = new UserModel();
				hotlistedUser.setId(memberID);
				hotlistModel.addHotlistUser(hotlistedUser);	
				Log.e("MaleforceConfigParser","Hotlisted user added: " + memberID);
			}
		};
		
		hotlistParser.addChild(itemParser);
		addChild(hotlistParser);
	}
		
	@Override
	public void onElementEnd() {
		Log.e("MaleforceConfigParser","********* handleEndElement **********");
	}
	
	private ElementHandler createVodStreamElement() {		
		ElementHandler parseProfileSettings = new ElementHandler("profile_settings") {
			@Override
			public void onElementStart() {
				Log.i("MaleforceConfigParser", "profile_settings:handleStartElement");
				// The registry is reset and then fetched again, so profileSettings refers to the
				// instance that the select handlers add to.
				OptionRegistry.resetInstance();
				profileSettings = OptionRegistry.getInstance();
			}	
		};
		
		ElementHandler parseSelect = new ElementHandler("select") {
			@Override
			public void onElementStart() {
				// A select starts a new Option named by its type attribute. Its option children
				// add values to it, and the option enters the registry only when the select ends.
				profileSelection = new Option();
				profileSelection.setName(getAttributeValue("type"));
				Log.d("MaleforceConfigParser",profileSelection.getName());
			}	
		
			@Override
			public void onElementEnd() {
				profileSettings.addOption(profileSelection);
			}
		};
		
		ElementHandler parseOption = new ElementHandler("option") {
			@Override
			public void onElementStart() {			
				profileSelection.addValue(getAttributeValue("value"));
			}
		};
		
		parseSelect.addChild(parseOption);
		parseProfileSettings.addChild(parseSelect);
		
		return parseProfileSettings;
	}
	
	private ElementHandler createMobileSettingsParser() {
		// The reset happens when the parser is constructed, not when a mobile_settings element
		// starts.
		MobileSettingsModel.resetModel();
		mobileSettings = MobileSettingsModel.getInstance(); 
				
		ElementHandler parseMobileSettings = new ElementHandler("mobile_settings");
		
		parseMobileSettings.addChild(new ElementHandler("setting") {
			@Override
			public void onElementStart() {		
				Log.i("MaleforceConfigParser", "mobile_settings:handleStartElement");
				currentSettingName = getAttributeValue("id");
			}
			
			@Override
			public void onText(String text) {
				if (text == null) return;
				
				String value = text.trim();
				
				// server_time is matched ignoring case and stored as a Date through parseDate2,
				// which can return null.
				if (currentSettingName != null && currentSettingName.equalsIgnoreCase("server_time")) {
					Date serverDate = parseDate2(value);
					mobileSettings.setServerDate(serverDate);
					
				} else if (currentSettingName != null) {				
					Integer currentSettingValue = null;
					
					// Any other setting must be an integer: "15" stores 15, while "abc" or "1.5"
					// makes parseInt throw and the setting is skipped.
					try {
						currentSettingValue = Integer.parseInt(value);
					} catch(Exception e) {
						currentSettingValue = null;
					}
					
					if (currentSettingValue != null) {
						mobileSettings.addSetting(currentSettingName, currentSettingValue);
					}
				}
				
			}
			
		});
		
		return parseMobileSettings;
	}
	
	@Override
	public void onUserParsed(UserModel user) {
		// The user read by UserParser becomes the login model's user.
		loginModel.setUserModel(user);		
	}

	/**
	 * Chooses formats by length. A 25-character value is tried with a time zone, then with the
	 * plain date-time pattern; DateFormat.parse reads from the start and ignores trailing text, so
	 * that fallback drops the zone. Other lengths try "yyyy-MM-dd HH:mm:ss", then a date alone,
	 * then whole seconds since the epoch, so "60" becomes 60,000 ms. If every attempt fails, null
	 * is returned.
	 */
	private Date parseDate2(String date) {
		Date parsedDate = null;
		int length = date.length();
		if (length != 25) {
			try {
				parsedDate = dateTimeFormat2.parse(date);
			} catch(ParseException pe1) {
				try {
					parsedDate = dateFormat2.parse(date);
					Log.d("MaleforceConfigParser","parseDateString() parsed basic date");
				} catch(ParseException pe2) {
					try {
						Long dateLong = Long.parseLong(date);
						parsedDate = new Date();
						parsedDate.setTime(dateLong*1000);
						Log.d("MaleforceConfigParser","parseDateString() parsed numerical date");						
					} catch(NumberFormatException nfe) {
						Log.e("MaleforceConfigParser","parseDateString() unable to parse date ["+date+"]");
					}
				}
			}
			
		} else { // 25 characters: date and time with a time zone
			try {
				parsedDate = dateTimeZoneFormat2.parse(date);
			} catch (ParseException e) {
				Log.e("MaleforceConfigParser", "getDateAttribute: "+date, e );
				try {
					parsedDate = dateTimeFormat2.parse(date);	
					Log.e("MaleforceConfigParser","Try full formatter: "+ parsedDate);
				} catch (ParseException e2) {
				}
			}
		}
		
		return parsedDate;
	
	}
	
}
