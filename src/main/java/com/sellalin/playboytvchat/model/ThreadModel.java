/*
 * Represents a message thread: a collection of MessageModel items plus a target user and counts of
 * new and all messages.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentCollection;
import com.sellalin.playboytvchat.user_managment.chat.MessageModel;

public class ThreadModel extends DocumentCollection<MessageModel> {
	public static final String TAG = "ThreadModel";

	private static final long serialVersionUID = -8365515607130314401L;

	private UserModel mTarget = null;
	private Integer mNewMessages = null;
	private Integer mAllMessages = null;

	public ThreadModel() {
		super(TAG);
	}

	@Override
	public void reset() {
		// Runs the inherited reset first, then clears the target. The message counts are not
		// cleared here and survive a reset.
		super.reset();
		mTarget = null;
	}

	public void setTarget(UserModel value) {
		this.mTarget = value;
	}
	
	public UserModel getTarget() {
		return mTarget;
	}
	
	public boolean hasTarget() {
		return mTarget != null;
	}
	
	public void setNewMessages(Integer value) {
		this.mNewMessages = value;
	}
	
	public Integer getNewMessages() {
		return mNewMessages;
	}
	
	public boolean hasNewMessages() {
		// Null and zero both mean there are no new messages.
		return ((mNewMessages != null) && (mNewMessages > 0));
	}
	
	public void setAllMessages(Integer value) {
		this.mAllMessages = value;
	}
	
	public Integer getAllMessages() {
		return mAllMessages;
	}
	
	
}
