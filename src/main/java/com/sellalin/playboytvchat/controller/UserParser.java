/*
 * Turns a user element into a UserModel and passes it to an optional UserListener when the element
 * ends. The constructors differ in four ways: the element name, a buzz section written into each
 * user, whether gallery and gifts handlers are added, and whether a supplied model is filled
 * instead of a new one. Every child handler writes into the current user field, so each relies on
 * user being set by onElementStart or by the constructor.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.gifts.GiftModel;
import com.sellalin.playboytvchat.gifts.GiftParser;
import com.sellalin.playboytvchat.gifts.GiftsModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.UserGalleryModel;
import com.sellalin.playboytvchat.model.UserModel;

public class UserParser extends ElementHandler {
	/**
	 * Written into every parsed user; it stays 0 unless the constructor taking a section code is
	 * used.
	 */
	private int buzzSection = 0;
	/**
	 * When true, onElementStart leaves the supplied model untouched, and only the private gallery
	 * counts are applied to it.
	 */
	private boolean skipUserUpdate = false;
	private UserListener listener = null;
	/**
	 * Holds the user being built between onElementStart and onElementEnd, and is set to null at
	 * each element end.
	 */
	UserModel user = null;
	private UserGalleryModel gallery = null;
	
	GiftsModel gifts = null;
	
	public interface UserListener {
		void onUserParsed(UserModel user);
	}
	
	public UserParser(UserListener listener) {
		super("user");
		this.listener = listener;
		addParsers(false);
	}
	
	public UserParser(UserListener listener, String elementName) {
		super(elementName);
		this.listener = listener;
		addParsers(false);
	}
	
	public UserParser(UserListener listener, String elementName, int buzzSection) {
		super(elementName);
		this.listener = listener;
		this.buzzSection = buzzSection;
		addParsers(false);
	}
	
	public UserParser(UserListener listener, boolean full) {
		super("user");
		this.listener = listener;
		addParsers(full);
	}
	
	/**
	 * The supplied model is filled only by the first user element, because onElementEnd clears
	 * user and the next element creates a new UserModel.
	 */
	public UserParser(UserListener listener, UserModel userModel) {
		super("user");
		this.listener = listener;
		this.user = userModel;
		addParsers(true);
	}
	
	
	
	/**
	 * No listener is set here, so results reach the caller only through the supplied model; with
	 * skipUserUpdate the private gallery handler is the only child.
	 */
	public UserParser(UserModel userModel, boolean skipUserUpdate) {
		super("user");
		this.user = userModel;
		this.skipUserUpdate = skipUserUpdate;
		if (skipUserUpdate) {
			addChild(privateGalleryParser());
		} else {
			addParsers(true);
		}
	}
	
	/**
	 * The shout, photos, audio, video and private gallery handlers are always added, and full adds
	 * the gallery and gifts handlers too.
	 */
	private void addParsers(boolean full) {
		
		addChild(shoutParser());
		addChild(photosParser());
		addChild(audioParser());
		addChild(videoParser());
		
		if (full) {
			// photo albums
			addChild(galleryParser());
			
			// gifts parser
			addChild(giftsParser());
		}
		addChild(privateGalleryParser());
	}
	
	@Override
	public void onElementStart() {
		
		if (skipUserUpdate) {
			return;
		}
			
    	Long id;
		// Reuses a model given to the constructor, otherwise creates a fresh one for this element.
		if (user == null){
			user = new UserModel();
		}

		user.setBuzzSection(this.buzzSection);
		id = getLongAttribute("id");
		user.setProfileName(getAttributeValue("profilename"));
		// Profile name and buzz section are set even without an id; every other attribute is read
		// only when the id attribute yields a value.
		if (id != null) {
		
	    	id = getLongAttribute("id");
			user.setId(id);

			user.setBan(getIntAttribute("ban"));
			
	    	user.setAge(getIntAttribute("age"));
	    	
	    	user.setMobileVerified(getIntAttribute("mobile_verified"));
	    	user.setMobileVerificationMessage(getAttributeValue("mobile_verification_message"));
	    	user.setMobile(getAttributeValue("mobile"));
	    	user.setPrivateMobile(getAttributeValue("private_mobile"));
	    	user.setEmail(getAttributeValue("email"));
	    	user.setBirthday(getDateAttribute("birthday"));
	    	user.setCountry(getAttributeValue("country"));
	    	user.setDcStatus(getIntAttribute("dc_status"));
	    	user.setCurrentLocation(getAttributeValue("current_location"));
	    	user.setLocation(getAttributeValue("location"));
	    	user.setDistance(getAttributeValue("distance"));
	    	user.setLatitude(getAttributeValue("latitude"));
	    	user.setLongitude(getAttributeValue("longitude"));
	    	user.setOnline(getIntAttribute("online"));
	    	user.setVenueName(getAttributeValue("venue_name"));
	    	user.setWalletBalance(getIntAttribute("wallet_balance"));
	    	user.setCallDate(getDateAttribute("call_date"));
	    	user.setCallDuration(getIntAttribute("duration"));
	    	user.setOperator(getIntAttribute("is_operator"));
	    	user.setGender(getAttributeValue("gender"));
	    	user.setOnAir(getIntAttribute("on_air"));
	    	user.setAccountId(getAttributeValue("telephony_account_id"));
	    	user.setAccountPin(getAttributeValue("telephony_account_pin"));
	    	user.setRating(getDoubleAttribute("rating"));
	    	user.setFeatureMeValue(getIntAttribute("content_marketing_allowed"));
	    	user.setSmsConsentValue(getIntAttribute("sms_marketing_allowed"));
	    	user.setEmailConsentValue(getIntAttribute("email_marketing_allowed"));
	    	user.setShareLocationOnMapValue(getIntAttribute("share_location"));
	    	user.setLocationAccuracy(getIntAttribute("location_accuracy"));
	    	user.setInto(getIntAttribute("into"));
	    	user.setWeight(getIntAttribute("weight"));
	    	user.setHeight(getIntAttribute("height"));
	    	user.setBuild(getAttributeValue("build"));
	    	user.setEthnic(getAttributeValue("ethnic"));
	    	user.setBodyHair(getAttributeValue("body_hair"));
	    	user.setFacialHair(getAttributeValue("facial_hair"));
	    	
	    	// account_type_id wins: with account_type_id="3" and account_type="1" the account type
	    	// is 3, and account_type is read only when account_type_id yields null.
	    	Integer accountTypeId = getIntAttribute("account_type_id");
			if (accountTypeId != null) {
				user.setAccountType(accountTypeId);
			} else {
				user.setAccountType(getIntAttribute("account_type"));
			}
			
			
	    	
			user.setAccountExpireDate(getDateAttribute("account_expires_date"));

	    	
	    	user.setUnreadFlashchats(getIntAttribute("unread_flash_chat"));
	    	user.setUnreadMessages(getIntAttribute("unread_messages"));
	    	user.setGenderPreference(getAttributeValue("gender_preference"));
	    	user.setOperatorLiveCode(getAttributeValue("operator_live_code"));
	    	user.setVotingRanking(getIntAttribute("voting_ranking"));
	    	user.setVotingChange(getIntAttribute("change"));
	    	user.setWinDate(getDateAttribute("win_date"));
			
	    	// Only a positive balance is logged; a null balance skips the check.
	    	if (user.getWalletBalance() != null && user.getWalletBalance() > 0) {
			String message = user.getProfileName() + " wallet: " + user.getWalletBalance();
    		Log.e("UserParser", message);
	    	}
		}
	}

	@Override
	public void onElementEnd() {
		try {
			// Listener exceptions are logged and not rethrown, so user is still cleared and
			// parsing goes on.
			if (listener != null) {
				listener.onUserParsed(user);
			}
		} catch (Exception ex) {
			Log.e("UserParser", "Listener failed to handle parsed user", ex);
		}
		user = null;
	}
	
	private ElementHandler shoutParser() {
		// The shout date comes from the element's attribute, and its text comes from the element
		// body after normalizeText.
		return new ElementHandler("shout") {
			public void onElementStart() {
				user.getShout().setDate(getDateAttribute("date"));
			}
			
			public void onText(String text) {
				user.getShout().setText(normalizeText(text));
			}
		};
	}
	
	private ElementHandler photosParser() {
		return new ElementHandler("photos") {
			public void onElementStart() {
				user.getPhotos().setSmall(getAttributeValue("small"));
				user.getPhotos().setMedium(getAttributeValue("medium"));
				user.getPhotos().setLarge(getAttributeValue("large"));
				user.getPhotos().setXLarge(getAttributeValue("extra_large"));
			}
		};
	}
	
	private ElementHandler audioParser() {
		return new ElementHandler("audio") {
			public void onElementStart() {
				user.getAudio().setDate(getDateAttribute("date"));
				user.getAudio().setPath(getAttributeValue("path"));
			}
		};
	}
	
	private ElementHandler videoParser() {
		return new ElementHandler("video") {
			public void onElementStart() {
				user.getVideo().setDate(getDateAttribute("date"));
				user.getVideo().setPath(getAttributeValue("path"));
			}
		};
	}
	
	private ElementHandler galleryParser() {
		ElementHandler ret = new ElementHandler("gallery") {
			public void onElementStart() {
				// A new gallery is started for each gallery element and attached to the user only
				// at its end, after the nested photo elements have been added.
				gallery = new UserGalleryModel();
		    	gallery.setTotalPhotos(getIntAttribute("photos"));
			}
			
			public void onElementEnd() {
				user.setUserGalleryModel(gallery);
			}
		};
		
		ret.addChild(new ElementHandler("photo") {
			public void onElementStart() {
				PhotosModel photo = new PhotosModel();
				photo.setMain(getIntAttribute("main"));
				photo.setSmall(getAttributeValue("small"));
				photo.setMedium(getAttributeValue("medium"));
				photo.setLarge(getAttributeValue("large"));
				photo.setXLarge(getAttributeValue("extra_large"));
				// Photos are kept only once a gallery element has created a model.
				if (gallery != null) {
					gallery.addPhoto(photo);
				}
			}
		});
		
		return ret;
	}
	
	
	private ElementHandler giftsParser() {
		// This override replaces the empty onGiftParsed of GiftItemParser. Each gift reported by
		// the nested GiftParser goes into a gifts model that is created at the element start and
		// handed to the user at its end.
		return new GiftItemParser("gifts") {
			
			public void onElementStart() {
				gifts = new GiftsModel();
			}
			
			public void onGiftParsed(GiftModel gift) {
				gifts.addGift(gift);
			}
			
			public void onElementEnd() {
				user.setGiftsModel(gifts);
			}
		};
	}
	
	
	private ElementHandler privateGalleryParser() {
		return new ElementHandler("private_gallery") {
			public void onElementStart() {
				user.setPrivatePhotosCount(getIntAttribute("photos"));
				user.setPrivateVideosCount(getIntAttribute("videos"));
				Log.e("PrivatePhotoParser", "Photos count " + user.getPrivatePhotosCount());
				Integer unlocked = getIntAttribute("unlocked");
				// Access counts as granted only when unlocked equals 1; a missing attribute or any
				// other value, such as 0 or 2, gives false.
				if (unlocked != null && unlocked.intValue() == 1) {
					user.setHasGrantedAccess(true);
				} else {
					user.setHasGrantedAccess(false);
				}
			}
		};
		
	}

	
	/**
	 * Attaches a GiftParser that reports each gift through onGiftParsed; the base method ignores
	 * gifts, so a subclass must override it to keep them.
	 */
	class GiftItemParser extends ElementHandler implements GiftParser.GiftParsedListener {
	
		public GiftItemParser(String name) {
			super(name);
			addChild(new GiftParser(this));
		}
		
		public void onGiftParsed(GiftModel gift) {
			
		}
	}
}
