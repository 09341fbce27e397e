/*
 * Keeps shared numeric settings keyed by name, with the server date, in a single lazily created
 * instance. getInstance builds it on the first call; resetModel drops it, so the next call starts
 * with no settings.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;
import java.util.HashMap;

public class MobileSettingsModel extends DocumentObject {
	
	// singleton instance
	private static MobileSettingsModel instance;
	
	private static final long serialVersionUID = -2528751056617923366L;
	
	public static final String MESSAGE_VIDEO_MAX_SIZE = "message_video_maximum_size";
	public static final String BASIC_LIMIT_MESSAGES_SENT = "basic_limit_messages_sent";
	public static final String BASIC_LIMIT_VIDEOS_WATCHED = "basic_limit_videos_watched";
    public static final String SERVER_TIME = "server_time";

    /**
     * Values are looked up by the key constants above; a missing key reads as null.
     */
    private HashMap<String, Integer> mSettings = new HashMap<String, Integer>();
    private Date serverDate;


    private MobileSettingsModel() {
		super("MobileSettingsModel");
	}
	
	public static MobileSettingsModel getInstance() {
		if (instance == null) {
			instance = new MobileSettingsModel();
		}
		return instance;	
	}
	
	public HashMap<String, Integer> getSettings() {
		return mSettings;
	}
	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addSetting(String type, int value) {
		mSettings.put(type, value);
	}
	
	public Integer getMaxVideoSize(){
		if(mSettings != null){
			return mSettings.get(MobileSettingsModel.MESSAGE_VIDEO_MAX_SIZE);
		}
		return null;
	}

    public Integer getValueById(String id) {
        if(mSettings != null){
            return mSettings.get(id);
        }
        return null;
    }
	
	public static void resetModel() {
		// Existing references to the old instance keep their settings; only later getInstance
		// calls see the fresh one.
		instance = null;
	}

    public Date getServerDate() {
        return serverDate;
    }

    public void setServerDate(Date serverDate) {
        this.serverDate = serverDate;
    }

}
