/*
 * Handles one "message" element during an element-handler parse. On start it creates a
 * MessageModel from the element's attributes. Child handlers for body, subject and attachment then
 * fill that model in. On end the finished model is passed to the listener and the field is
 * cleared. The children write into currentMessage, so they only work inside a message element.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.AttachmentModel;

/**
 * Parses a message tag and all its children
 */

public class MessageParser extends ElementHandler {
    private MessageModel currentMessage = null;
    public interface MessageListener {
        void onMessageParsed(MessageModel message);
    }

    /**
     * Must be non-null, since onElementEnd calls it for every completed message.
     */
    private MessageListener listener = null;

    public MessageParser(MessageListener listener) {
        super ("message");

        this.listener = listener;

        // child element handlers
        this.addChild(new ElementHandler("body") {
            @Override
            public void onText(String value) {
                currentMessage.setBody(value);
            }
        } );

        this.addChild(new ElementHandler("subject") {
            @Override
            public void onText(String value) {
                currentMessage.setSubject(value);
            }
        } );

        // handle an attachment
        this.addChild(new ElementHandler("attachment")
        {
            @Override
            public void onElementStart() {
                AttachmentModel attachedFile = new AttachmentModel();
                attachedFile.setType(getAttributeValue("type"));
                attachedFile.setPath(getAttributeValue("path"));
                attachedFile.setPathThumb(getAttributeValue("path_th"));
                // The integer attribute is passed through as read, without a positive check like
                // the one used for "new".
                attachedFile.setFileAvailable(getIntAttribute("file_available"));
                currentMessage.addDocument(attachedFile);
            }
        } );
    }

    @Override
    public void onElementStart() {
        Log.d("MessageParser", "handleStartElement() message");
        // create a new message
        currentMessage = new MessageModel();

        currentMessage.setId(getLongAttribute("id"));
        // Any positive "new" value marks the message unread, while a missing, zero or negative
        // value marks it read; e.g. new="2" gives true and no attribute gives false.
        Integer value  = getIntAttribute("new");
        if(value!=null && value.intValue()>0)
            currentMessage.setNew(true);
        else
            currentMessage.setNew(false);
        currentMessage.setDate(getDateAttribute("date"));
        currentMessage.setType(getAttributeValue("type"));
        currentMessage.setFolder(getAttributeValue("folder"));
    }

    @Override
    public void onElementEnd() {

        listener.onMessageParsed(currentMessage);
        // Cleared so a child element outside a message element can't write into an already
        // delivered model.
        currentMessage = null;
        Log.d("MessageParser", "message parsed");
    }


}
