/*
 * Presents the user's hotlist. When attached, it keeps the shared hotlist, data and user models
 * from ApplicationModel. Once the view is ready, it requests the hotlist document. When loading
 * finishes, it gives the view either the two lists held in the hotlist model or an authorisation
 * error. Large screens load through DocumentController with an ErrorParser wrapped around the
 * controller, other screens through FlirtController, and this presenter receives both outcomes as
 * the DocumentCallback.
 */
package com.sellalin.playboytvchat.user_managment.hotlist;

import android.content.Context;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.ErrorParser;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.model.UserModel;

public class HotlistPresenter extends BasePresenter<HotlistContract.HotlistView> implements HotlistContract.HotlistUserView {
    private HotlistModel hotlistModel = null;
    private UserModel userModel = null;
    private DataModel dataModel = null;
    /**
     * Set only on the large-screen path in onReady and stays null on the FlirtController path,
     * which is why onDocumentReady checks it for null before asking about authorisation.
     */
    private ErrorParser request;

    public HotlistPresenter(HotlistContract.HotlistView view) {
        super(view);
    }

    public HotlistModel getHotlistModel() {
        return hotlistModel;
    }

    @Override
    public void onResume() {
        if (isViewAttached()) {
            if (BaseActivity.isLoggedIn()) {
                userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            }
            // The shared MediaCache loading flag is cleared in onAttach and decides whether the
            // view is asked to refresh on resume.
            if (MediaCache.getInstance().isLoading()) {
                view.refresh();
            }
        }
    }

    @Override
    public void onAttach() {
        MediaCache.getInstance().setLoading(false);

        // Kept here so the getters and onDocumentReady use the same instances; the user model is
        // taken only when logged in and is read again in onResume.
        hotlistModel = ApplicationModel.getInstance().getHotlistModel();
        dataModel = ApplicationModel.getInstance().getDataModel();
        if (BaseActivity.isLoggedIn()) {
            userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
        }
    }

    @Override
    public void onReady() {
        if (isViewAttached()) {
            view.onCallEnded();
            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                request = new ErrorParser(new HotlistController(true));
                DocumentController.getInstance().parseDocument(view.getUiActivity(), this, "hotlist/list/", request);
            } else {
                FlirtController.getInstance().loadDocument((Context) view.getUiActivity(), (DocumentCallback) this, "mypage/hotlist", (ElementHandler) new HotlistController(false));
            }
        }
    }

    public UserModel getUserModel2() {
        return userModel;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void onDocumentReady(String documentUrl) {
        if (isViewAttached()) {
            view.onDisconnected();
            // A completed parse can still report that authorisation is required, and then the
            // lists are not shown.
            if (request != null && request.isAuthorisationRequired()) {
                view.showAuthorisationError();
            } else {
                ((HotlistContract.HotlistView)view).showUserLists(hotlistModel.getHotlisted(), hotlistModel.getHotlist());
            }
        }
    }

    @Override
    public void onDocumentError(String documentUrl, Exception ex) {
        if (isViewAttached()) {
            view.onDisconnected();
            // An AuthenticationException gets the authorisation error; any other failure,
            // including a null exception, goes to the generic error handler with the document URL.
            if ((ex != null) && (ex instanceof AuthenticationException))
                view.showAuthorisationError();
            else
                view.onError(ex, documentUrl);
        }
    }
}
