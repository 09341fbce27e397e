/*
 * Holds the flash-chat list response: the paging figures from the 'chats' element and the chats
 * themselves, filled by FlashChatsParser and read by the presenter. reset returns it to an empty
 * first page.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import com.sellalin.playboytvchat.model.DataModel;

import java.util.ArrayList;
import java.util.List;

public class FlashChatsModel extends DataModel {
    public static final String TAG = "FlashChatsModel";

    private int total;
    private int returned;
    private int page;
    private int perPage;
    private List<FlashChatModel> chats;

    private static final long serialVersionUID = 5774189666918257923L;

    public FlashChatsModel() {
        super(TAG);
        chats = new ArrayList<FlashChatModel>();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getReturned() {
        return returned;
    }

    public void setReturned(int returned) {
        this.returned = returned;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions until reset swaps
     * in a new list.
     */
    public List<FlashChatModel> getChats() {
        return chats;
    }

    public void addChat(FlashChatModel chat) {
        chats.add(chat);
    }

    public boolean hasChats() {
        return chats != null && chats.size() > 0;
    }

    /**
     * Builds a new list of only the chats that hasBeenViewed reports as unseen; the stored list is
     * left unchanged.
     */
    public List<FlashChatModel> getNewChats() {
        List<FlashChatModel> newChats = new ArrayList<FlashChatModel>();
        for (FlashChatModel chat : chats) {
            if (!chat.hasBeenViewed()) {
                newChats.add(chat);
            }
        }
        return newChats;
    }

    @Override
    public void reset() {
        total = 0;
        returned = 0;
        page = 1;
        perPage = 0;
        // Replacing the list, rather than clearing it, leaves any list handed out earlier by
        // getChats with its old contents.
        chats = new ArrayList<FlashChatModel>();
    }
}
