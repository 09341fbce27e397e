package com.sellalin.playboytvchat.user_managment.chat;

import android.util.Log;

import com.sellalin.playboytvchat.controller.DataConfigParser;
import com.sellalin.playboytvchat.model.ThreadModel;

/**
 * Parses a thread and its messages
 * and adds the thread to the messages model
 */

public class MessageThreadParser extends DataConfigParser implements ThreadParser.Listener {

    private MessagesModel messages = null;

    public MessageThreadParser(MessagesModel messages) {
        // The parent parser and this class hold the same model instance.
        super(messages);
        this.messages=messages;
        // ThreadParser reports each finished thread through onThreadParsed.
        addChild(new ThreadParser(this));
    }

    @Override
    public void onElementStart() {
        Log.d("MessageThreadParser","parsing message thread");
        // Reset before the parent's start handling, so the model holds only the threads of the
        // document being parsed.
        messages.reset();
        super.onElementStart();
    }

    @Override
    public void onThreadParsed(ThreadModel thread) {

        // add the thread to the messages model
        messages.addMessageThread(thread);
        Log.d("MessageThreadParser","thread added. messages = "+thread.getList().size());
    }


}
