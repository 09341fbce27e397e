/*
 * Data model for the inbox: new, unread and total message counts plus the loaded message threads,
 * tagged "MessagesModel". Threads are added one at a time, found by id, and their small photo
 * names turned into full paths for loading.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.ThreadModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagesModel extends DataModel {
    public static final String TAG = "MessagesModel";

    private static final long serialVersionUID = -5873431627616612923L;

    private Integer mNewMessages = null;
    private Integer mAllMessages = null;
    /**
     * Starts at 0 rather than null, and reset leaves it unchanged.
     */
    private Integer unreadMessages = 0;
    private List<ThreadModel> mMessageThreads = new ArrayList<ThreadModel>();


    public MessagesModel() {
        super(TAG);
    }


    @Override
    public void reset() {
        // Clears the new and total counts and replaces the thread list with a new empty one. The
        // unread count is kept.
        super.reset();

        mAllMessages = null;
        mNewMessages = null;
        mMessageThreads = new ArrayList<ThreadModel>();
    }


    public void setNewMessages(Integer newMessages) {
        mNewMessages = newMessages;
    }

    public Integer getNewMessages() {
        return mNewMessages;
    }

    public Integer getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(Integer unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public void setAllMessages(Integer allMessages) {
        mAllMessages = allMessages;
    }

    public Integer getAllMessages() {
        return mAllMessages;
    }

    public List<ThreadModel> getMessageThreads() {
        return mMessageThreads;
    }

    public void addMessageThread(ThreadModel thread) {
        // Appends without checking for duplicates.
        mMessageThreads.add(thread);
    }

    public ThreadModel getMessageThread(Long id) {
        // Linear scan that returns the first match, or null when no thread has the id.
        for (ThreadModel messageThread : mMessageThreads) {
            if (messageThread.getId() == id) {
                return messageThread;
            }
        }
        return null;
    }

    public boolean hasMessageThreads() {
        return mMessageThreads != null && mMessageThreads.size() > 0;
    }

    /**
     * Builds a set of full small-photo paths from getPhotosPath() plus "/" plus the name. A path
     * of "p" and a name of "a.jpg" give "p/a.jpg". Threads without a target, photos or a non-empty
     * small name are skipped, and the set drops repeats.
     */
    public Set<String> getSmallPhotoUrls() {
        Set<String> result = new HashSet<String>();
        for (ThreadModel item : getMessageThreads()) {
            if (item.getTarget() != null) {
                if (item.getTarget().getPhotos() != null) {
                    if (item.getTarget().getPhotos().getSmall() != null) {
                        if (item.getTarget().getPhotos().getSmall().length() > 0) {
                            result.add(getPhotosPath() + "/" + item.getTarget().getPhotos().getSmall());
                        }
                    }
                }
            }
        }

        return result;
    }
}
