/*
 * Turns the flash-chat list document into FlashChatModel objects inside the FlashChatsModel from
 * ApplicationModel. The 'chats' handler copies the paging attributes onto the model. Each 'chat'
 * start creates currentChat from its attributes, the nested 'comment' and 'view' text fills it in,
 * and the chat's end appends it. The parser never clears the model, so the caller resets it before
 * loading a fresh first page.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.DataConfigParser;
import com.sellalin.playboytvchat.model.ApplicationModel;

public class FlashChatsParser extends DataConfigParser {

    private FlashChatsModel chatsModel;
    private FlashChatModel currentChat;

    public FlashChatsParser() {
        super(ApplicationModel.getInstance().getFlashChatsModel());
        // Kept as a typed reference so the handlers can call the FlashChatsModel setters.
        chatsModel = ApplicationModel.getInstance().getFlashChatsModel();
        // "chats" sits under the data root; each "chat" child holds "comment" and "view" children.
        addChild(createVodStreamElement());
    }

    private ElementHandler createVodStreamElement() {
        ElementHandler chatsElement = new ElementHandler("chats") {

            @Override
            public void onElementStart() {
                chatsModel.setTotal(getIntAttribute("total"));
                chatsModel.setReturned(getIntAttribute("returned"));
                chatsModel.setPage(getIntAttribute("page"));
                chatsModel.setPerPage(getIntAttribute("per_page"));
            }
        };

        ElementHandler chatElement = new ElementHandler("chat") {

            @Override
            public void onElementStart() {
                // ttl becomes the viewing time in seconds that FlashChatPhotoActivity counts down.
                currentChat = new FlashChatModel();
                currentChat.setChatId(getLongAttribute("id"));
                currentChat.setType(getAttributeValue("type"));
                currentChat.setSender(getAttributeValue("sender"));
                currentChat.setSenderId(getLongAttribute("sender_id"));
                currentChat.setSentTo(getAttributeValue("to"));
                currentChat.setSentToId(getLongAttribute("to_id"));
                currentChat.setTimeToLive(getLongAttribute("ttl"));
                currentChat.setDeleted(getIntAttribute("deleted"));
                currentChat.setCreateDate(getDateAttribute("create_date"));
                currentChat.setViewedDate(getDateAttribute("viewed_date"));
            }

            @Override
            public void onElementEnd() {
                // Appending at the element's end ensures the comment and view text, parsed in
                // between, are already set.
                chatsModel.addChat(currentChat);
            }
        };

        ElementHandler commentElement = new ElementHandler("comment") {

            @Override
            public void onText(String body) {
                if (body != null) {
                    // These text handlers write into currentChat, so they rely on sitting inside a
                    // 'chat' element; text is trimmed and null text is skipped.
                    currentChat.setComment(body.trim());
                }
            }
        };

        ElementHandler chatIdElement = new ElementHandler("view") {
            @Override
            public void onText(String body) {
                if (body != null) {
                    currentChat.setView(body.trim());
                }
            }
        };

        chatElement.addChild(commentElement);
        chatElement.addChild(chatIdElement);
        chatsElement.addChild(chatElement);
        return chatsElement;
    }
}
