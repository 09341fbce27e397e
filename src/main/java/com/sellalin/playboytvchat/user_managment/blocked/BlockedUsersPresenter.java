/*
 * Loads the blocked-user list into the application's shared member model and sends unblock
 * requests for a chosen user, reporting results to the attached view. onAttach must run before
 * onReady or refresh, because both give memberModel to the parser. Large screens use
 * DocumentController and ResponseTransaction with edit_profile paths; other screens use
 * FlirtController and XmlHttpTransaction with mypage paths. Each request is preceded by
 * view.onCallEnded and answered with view.onDisconnected. selectUser must come before
 * onUnblockConfirmed, otherwise no request is sent.
 */
package com.sellalin.playboytvchat.user_managment.blocked;

import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the blocked users
 */
public class BlockedUsersPresenter extends BasePresenter<BlockedUsersContract.BlockedUsersViewContract> implements BlockedUsersContract.BlockedUsersPresenterContract {

    private MemberModel memberModel = null;
    /**
     * Set by selectUser and read again inside the unblock callbacks when the response arrives, so
     * it is the user passed back to the view.
     */
    private UserModel selectedUser = null;

    /**
     * Creates a new presenter for the given view
     *
     * @param view View
     */
    public BlockedUsersPresenter(BlockedUsersContract.BlockedUsersViewContract view) {
        super(view);
    }

    @Override
    public void onAttach() {
        // The application-wide member model, which MemberParser fills and onDocumentReady reads
        // back.
        memberModel = ApplicationModel.getInstance().getMemberModel();
        // consider resetting member model
        memberModel.reset();
    }

    @Override
    public void onReady() {
        if (isViewAttached()) {
            view.onCallEnded();
        }
        if (BaseActivity.isLargeScreen(view.getUiActivity())) {
            // This presenter is passed as the document callback, so the result arrives in
            // onDocumentReady or onDocumentError.
            DocumentController.getInstance().parseDocument(view.getUiActivity(), this, "edit_profile/blocked_users/list/", new MemberParser(memberModel, "blocked_users") );
        } else {
            FlirtController.getInstance().loadDocument(view.getUiActivity(), (DocumentCallback) this, "mypage/blocked_users/list/", new MemberParser(memberModel, "blocked_users"));
        }

    }

    public void refresh() {
        // Resets the model, then reruns the same load as onReady, including its progress display;
        // the activity calls this after a successful unblock.
        memberModel.reset();
        onReady();
    }

    @Override
    public void onDocumentReady(String resourceUrl) {
        Log.d("UserBlockedPresenter", "handleDocumentParsed()");
        if (isViewAttached()) {
            view.onDisconnected();
            // Hides the progress first, then hands over the users the parser placed in
            // memberModel.
            view.showUsers(memberModel.getUsers());
        }
    }

    @Override
    public void onDocumentError(String resourceUrl, Exception e) {
        Log.d("UserBlockedPresenter", "handleDocumentParseError()");
        if (isViewAttached()) {
            view.onDisconnected();
            // The resource URL is passed as the message argument.
            view.onError(e, resourceUrl);
        }
    }

    public void onUnblockConfirmed() {
        unblockUser();
    }

    public void selectUser(UserModel user) {
        this.selectedUser = user;
    }

    private void unblockUser() {
        if (isViewAttached()) {
            view.onCallEnded();
        }
        // Without a selected user no request is made.
        if (selectedUser != null) {
            List<String[]> urlParams = new ArrayList<String[]>();
            // The only form field, blocked_user_id, carries the selected user's id as text.
            urlParams.add(new String[]{"blocked_user_id", "" + selectedUser.getId()});

            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                try {
                    ResponseTransaction httpHandler = new ResponseTransaction(view.getUiActivity()) {
                        @Override
                        protected void notifySuccess(int elementCount) {
                            // On large screens the unblock counts as done only when the response
                            // holds exactly one element; a count of 0 or 2 reports an unblock
                            // error with a null exception.
                            if (elementCount == 1) {
                                Log.d("UserBlockedPresenter", "Success!");
                                if (isViewAttached()) {
                                    view.onDisconnected();
                                    view.onUserUnblocked(selectedUser);
                                }
                            } else {
                                if (isViewAttached()) {
                                    view.onDisconnected();
                                    view.onUnblockError(null, selectedUser);
                                }

                            }
                        }
                    };

                    httpHandler.setBaseUrl("edit_profile/blocked_users/unblock/");
                    httpHandler.setFormParams(urlParams);
                    httpHandler.setUsePost(true);
                    httpHandler.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                try {

                    XmlHttpTransaction reportTransaction = new XmlHttpTransaction(view.getUiActivity()) {
                        @Override
                        protected void notifySuccess(int elementCount) {
                            Log.d("FlirtXmlHttpTransaction", "user reporting status " + elementCount);
                            // Here any non-zero element count counts as success, unlike the
                            // exactly-one rule of the large-screen branch.
                            if (elementCount != 0) {
                                Log.d("FlirtXmlHttpTransaction", "Success!");
                                if (isViewAttached()) {
                                    view.onDisconnected();
                                    view.onUserUnblocked(selectedUser);
                                }
                            } else {
                                if (isViewAttached()) {
                                    view.onDisconnected();
                                    view.onUnblockError(null, selectedUser);
                                }

                            }
                        }
                    };

                    reportTransaction.withPrefixedUrl("mypage/blocked_users/unblock/");
                    reportTransaction.setProgressMessage(R.string.unblocking_user);
                    reportTransaction.setErrorDialog(R.string.error_unblocking);
                    reportTransaction.setFormParams(urlParams);
                    reportTransaction.setUsePost(true);
                    reportTransaction.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
    }
}
