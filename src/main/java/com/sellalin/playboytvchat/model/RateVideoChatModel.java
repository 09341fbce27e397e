/*
 * Tracks whether the user has rated, how many video chats have taken place, and when the prompt
 * was last shown, and decides whether five days have passed since then.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class RateVideoChatModel extends DocumentObject {
	public static final String TAG = "RateVideoChatModel";

	private static final long serialVersionUID = -1557099890692602537L;
	private boolean hasRated = false;
	private int totalVideoChats = 0;
	private long lastShown;

	public RateVideoChatModel() {
		super(TAG);
	}

	public boolean hasRated() {
		return hasRated;
	}

	public void setHasRated(boolean check) {
		hasRated = check;
	}

	public int getTotalVideoChats() {
		return totalVideoChats;
	}

	public void setTotalVideoChats(int chats) {
		totalVideoChats = chats;
	}

	public void addVideoChat() {
		++totalVideoChats;
	}

	public long getLastShown() {
		return lastShown;
	}

	public void setLastShown(long time) {
		lastShown = time;
	}

	public boolean isTimeToShow() {
		// The interval is 432,000,000 ms, which fits in an int. lastShown starts at 0, so this
		// returns true before any setLastShown.
		return ((System.currentTimeMillis() - lastShown) > (60 * 60 * 24 * 5) * 1000); // 5 Days
	}
}
