/*
 * Loads pages of the user's flash chats and hands them to the attached ChatView. onReady requests
 * 'user/quick_chat/list' for the current page through one of two controllers, with
 * FlashChatsParser filling the FlashChatsModel taken from ApplicationModel; the controller then
 * calls back onDocumentReady or onDocumentError. refresh resets the page and the model before
 * loading, while nextPage only advances the counter, so later pages are added to the chats already
 * held.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import android.util.Log;

import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ErrorParser;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.UserModel;

public class FlashChatPresenter extends BasePresenter<FlashChatContract.ChatView> implements FlashChatContract.Presenter {

    private FlashChatsModel chatsModel;
    private ErrorParser errorParser;
    /**
     * 1-based page number placed in the list request.
     */
    private int pageNumber = 1;

    public FlashChatPresenter(FlashChatContract.ChatView view) {
        super(view);
    }

    @Override
    public void onAttach() {
        chatsModel = ApplicationModel.getInstance().getFlashChatsModel();
        // Starting from an empty model keeps chats from an earlier visit out of the first load.
        chatsModel.reset();
    }

    @Override
    public void onReady() {
        String body = "user/quick_chat/list?page=" + pageNumber;

        if (isViewAttached()) {
            // onCallEnded marks the load as started; in FragmentFlashChat it turns the refresh
            // spinner on.
            view.onCallEnded();
            // On large screens the request goes through DocumentController with the parser wrapped
            // in an ErrorParser. This is the only path that sets errorParser, so it is the only
            // one whose auth flag onDocumentReady checks.
            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                errorParser = new ErrorParser(new FlashChatsParser());
                DocumentController.getInstance().parseDocument(view.getUiActivity(), this, body, errorParser);
            } else {
                FlirtController.getInstance().loadDocument(view.getUiActivity(), this, body, new FlashChatsParser());
            }
        }
    }

    public void refresh() {
        pageNumber = 1;
        chatsModel.reset();
        onReady();
    }

    /**
     * This only raises the counter and sends no request; the caller must call onReady afterwards,
     * as FragmentFlashChat.downloadNextPage does.
     */
    public void nextPage() {
        pageNumber = pageNumber + 1;
    }

    public void openProfile(FlashChatModel flashChat, boolean isReceiver) {
        if (isViewAttached()) {
            UserModel profileModel = new UserModel();
            // isReceiver picks whose profile to open: the sender's when the user received the
            // chat, the recipient's otherwise.
            if (isReceiver) {
                profileModel.setId(flashChat.getSenderId());
                profileModel.setProfileName(flashChat.getSender());
            } else {
                profileModel.setId(flashChat.getSentToId());
                profileModel.setProfileName(flashChat.getSentTo());
            }
            view.openProfile(profileModel, ApplicationModel.getInstance().getDataModel());
        }
    }

    @Override
    public void onDocumentError(String body, Exception exception) {
        if (isViewAttached()) {
            view.onDisconnected();
            // An AuthenticationException goes to the view's re-login path; any other failure,
            // including a null exception, goes to onError.
            if (exception != null && exception instanceof AuthenticationException) {
                view.onAuthorisationError();
            } else {
                view.onError(exception, body);
            }
        }
    }

    @Override
    public void onDocumentReady(String body) {
        if (isViewAttached()) {
            Log.e("FlashchatPresenter", "handleDocumentParsed " + chatsModel.getChats().size());
            view.onDisconnected();
            // An auth-required flag from the ErrorParser takes priority over the parsed chats.
            // Otherwise the view gets the model's full chat list, covering every page loaded since
            // the last reset.
            if (errorParser != null && errorParser.isAuthorisationRequired()) {
                view.onAuthorisationError();
                return;
            } else {
                ((FlashChatContract.ChatView) view).onChatsLoaded(chatsModel.getChats());
            }
        }
    }
}
