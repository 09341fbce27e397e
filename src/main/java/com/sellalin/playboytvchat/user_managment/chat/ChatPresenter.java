/*
 * Loads one inbox page of message threads for a ThreadsCallback view and hands the results back to
 * it. onAttach takes the shared MessagesModel from ApplicationModel and resets it. onReady then
 * requests the page through one of two controllers, chosen by screen size. The parser fills that
 * shared model, after which onDocumentReady reads the threads and unread count from it, while
 * onDocumentError separates authentication failures from other errors. refresh goes back to page 1
 * and reloads, and createMessageBundle serialises a thread plus a copy of the model for handing
 * on.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.os.Bundle;
import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ErrorParser;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ThreadModel;

import java.io.ByteArrayOutputStream;

/**
 * Presenter that loads the message threads
 */

public class ChatPresenter extends BasePresenter<ChatCallbacks.ThreadsCallback> implements ChatCallbacks.ChatLoginCallback {

    /**
     * Shared model from ApplicationModel, null until onAttach or onDocumentReady assigns it;
     * refresh and createMessageBundle both need it set.
     */
    private MessagesModel messages = null;
    /**
     * Assigned only on the large-screen path; on the other path it stays null unless an earlier
     * large-screen load set it, so the authorisation check in onDocumentReady is skipped.
     */
    private ErrorParser request = null;

    /**
     * 1-based inbox page appended to the request URL; nextPage advances it and refresh returns it
     * to 1.
     */
    private int page = 1;

    public ChatPresenter(ChatCallbacks.ThreadsCallback view)
    {
        super(view);
    }

    @Override
    public void onAttach() {
        // create an empty message model
        messages = ApplicationModel.getInstance().getMessagesModel();
        messages.reset();
    }

    /**
     * Only moves the counter; the next onReady call requests that page, e.g. starting from 1 the
     * query becomes "page=2".
     */
    public void nextPage() {
        page += 1;
    }

    @Override
    public void onReady(){
        Log.e("ChatPresenter", "downloadFeed()");
        // start loading the messages feed
        if (isViewAttached()) {
            view.onCallEnded();
        } else {
            // nothing to do - the view has been detached
            return;
        }

        // Large screens go through DocumentController with an ErrorParser wrapping MessagesParser;
        // other screens use FlirtController with a "mypage/" prefixed path and keep no
        // ErrorParser.
        if(BaseActivity.isLargeScreen(view.getUiActivity()))
        {
            request = new ErrorParser(new MessagesParser());
            DocumentController.getInstance().parseDocument(view.getUiActivity(), this, "messaging/inbox?page="+page, request);
        }
        else {
            FlirtController.getInstance().loadDocument(view.getUiActivity(), (DocumentCallback) this, "mypage/messaging/inbox?page=" + page, (ElementHandler) new MessagesParser());
        }
    }

    // method called when the document has been parsed
    @Override
    public void onDocumentReady(String url) {
        Log.e("ChatPresenter", "handleDocumentParsed: " +url);
        // load the existing messages model
        ApplicationModel appModel = ApplicationModel.getInstance();
        messages = appModel.getMessagesModel();
        if(isViewAttached()) {
            view.onDisconnected();

            // Authorisation is only checked when the request went through the ErrorParser.
            if(request!=null && request.isAuthorisationRequired()) {
                view.onAuthorisationFailed();
                return;
            }
            // show the threads
            view.onThreadsLoaded(messages.getMessageThreads());
            // set the new message count
            view.onNewMessagesCount(messages.getUnreadMessages());
        }
    }

    @Override
    public void onDocumentError(String url, Exception exception) {
        if(isViewAttached()) {
            view.onDisconnected();
            // instanceof is already false for null, so a null exception is passed to onError
            // together with the url.
            if(exception!=null && exception instanceof AuthenticationException)
                view.onAuthorisationFailed();
            else
                view.onError(exception,url);
        }
    }

    public void refresh() {
        Log.e("ChatPresenter", "refreshView");

        // The model is cleared before reloading so threads from earlier pages don't remain; if the
        // view has been detached, onReady returns early but the reset and page change still stay.
        messages.reset();
        page=1;
        onReady();
    }

    /**
     * Returns null if either serialisation throws; otherwise the Bundle holds the thread's bytes
     * under "MESSAGETHREAD" and the model's bytes under "DATA".
     */
    public Bundle createMessageBundle(ThreadModel message) {
        Bundle extras = new Bundle();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            message.write(bos);
        }
        catch(Exception e) {
            Log.e("ChatPresenter", "showMessageView", e);
            return null;
        }

        extras.putByteArray("MESSAGETHREAD", bos.toByteArray());
        // A new model filled through setData is serialised, not the shared instance itself.
        MessagesModel messgesCopy = new MessagesModel();
        messgesCopy.setData(messages);

        bos = new ByteArrayOutputStream();
        try {
            messgesCopy.write(bos);
        }
        catch(Exception e) {
            Log.e("ChatPresenter", "showMessageView", e);
            return null;
        }

        extras.putByteArray("DATA", bos.toByteArray());

        return extras;
    }
}
