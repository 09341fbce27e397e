package com.sellalin.playboytvchat.user_managment.flashchat;

import com.sellalin.common.dom.DocumentObject;

import java.util.Date;

/**
 * One flash chat from a list response: who sent it to whom, its time to live in seconds and the
 * token the viewer sends to fetch the photo. Serializable, as it travels in an intent.
 */
public class FlashChatModel extends DocumentObject {

    public static final String TAG = "FlashChatModel";

    private static final long serialVersionUID = 3419822717362514461L;

    private Long chatId;
    private String type;
    private String sender;
    private Long senderId;
    private String sentTo;
    private Long sentToId;
    private Long timeToLive;
    private Integer deleted;
    private Date createDate;
    private Date viewedDate;
    private String comment;
    private String view;

    public FlashChatModel() {
        super(TAG);
    }

    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getSenderId() {
        return senderId != null ? senderId : 0;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSentTo() {
        return sentTo;
    }

    public void setSentTo(String sentTo) {
        this.sentTo = sentTo;
    }

    public long getSentToId() {
        return sentToId != null ? sentToId : 0;
    }

    public void setSentToId(Long sentToId) {
        this.sentToId = sentToId;
    }

    public long getTimeToLive() {
        return timeToLive != null ? timeToLive : 0;
    }

    public void setTimeToLive(Long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setViewedDate(Date viewedDate) {
        this.viewedDate = viewedDate;
    }

    /**
     * A chat counts as viewed once the server gives it a viewed date.
     */
    public boolean hasBeenViewed() {
        return viewedDate != null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }
}
