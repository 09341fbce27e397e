/*
 * Presenter shared by the whole app that receives session and signalling events as a
 * SessionListener and passes most of them to whichever view was last bound, but only while
 * isViewAttached() reports a view. The intended order is getInstance, then bindView, then the
 * lifecycle calls. On large screens onResume registers this object as the callback of OpenTokFlow
 * and OpenTokSessionManager and starts a public session download if none is ready. Token results
 * then drive connectToSession or connectSession. Two flags, reset in onAttach and onCleanup, make
 * sure one accepted call creates one private session and one details signal triggers one private
 * download.
 */
package com.sellalin.playboytvchat.opentok;

import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.billing.SessionListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenTokPresenter extends BasePresenter<OpenTokContract.View2> implements SessionListener {

    /**
     * Created on the first getInstance call and then reused; a new screen rebinds its view through
     * bindView instead of getting a fresh presenter.
     */
    private static OpenTokPresenter sharedInstance;
    /**
     * Package-visible static flag. onAttach sets it from the stored login state, onResume (large
     * screens) and onStarted can set it to true, and onDetach clears it.
     */
    static boolean loggedIn;
    /**
     * Set by the first onCallAccepted so a repeated AcceptingVideoCall signal does not send the
     * busy status or create a second private session; cleared in onAttach and onCleanup.
     */
    private boolean callAccepted = false;
    /**
     * Set by the first usable onOpenTokDetailsReceived so downloadPrivateSession runs once per
     * call; cleared in onAttach and onCleanup.
     */
    private boolean connectRequested = false;

    public static OpenTokPresenter getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new OpenTokPresenter();
        }
        return sharedInstance;
    }

    /**
     * Has no view at construction; bindView must run before any lifecycle method, since several
     * call view.getUiActivity() without checking attachment.
     */
    private OpenTokPresenter() {
        super(null);
    }

    /**
     * Replaces the view without any attach or detach step; it must run before the lifecycle
     * methods, which dereference view directly.
     */
    public void bindView(OpenTokContract.View2 view) {
        super.view = view;
    }

    @Override
    public void onAttach() {
        Log.e("OpentokPresenter", "onAttach");
        callAccepted = false;
        connectRequested = false;
        if (SettingsHolder.Companion.getInstance(super.view.getUiActivity()).isLoggedIn()) {
            loggedIn = true;
        } else {
            loggedIn = false;
        }
    }

    @Override
    public void onResume() {
        Log.e("OpentokPresenter", "onResume");

        // On smaller screens none of the session wiring below runs; only the background timer is
        // cancelled.
        if (BaseActivity.isLargeScreen(view.getUiActivity())) {

            loggedIn = true;
            // Re-registered on every resume so that flow and session events arrive here, including
            // after a different view has been bound.
            OpenTokFlow.getInstance().setCallback(this);
            OpenTokSessionManager.getInstance().setListener(this);

            // When no session is ready, the public token is fetched; its result returns through
            // onPublicTokenReceived, which connects the signalling session.
            if (!OpenTokFlow.getInstance().isSessionReady()) {
                OpenTokFlow.getInstance().downloadPublicSession(view.getUiActivity());
            } else {
                Log.e("OpentokPresenter", "On a Call!");
            }

            if (AppLifecycleManager.getInstance().inBackground) {
                Log.e("OpentokPresenter", "App was in background");
            }
        }
        // Pairs with startBackgroundTimer in onStop, which runs on every screen size.
        AppLifecycleManager.getInstance().cancelBackgroundTimer();
    }

    @Override
    public void onDetach() {
        Log.e("OpentokPresenter", "onDetach");
        loggedIn = false;
    }

    @Override
    public void onStop() {
        Log.e("OpentokPresenter", "onStop");
        // The timer starts only for a logged-in user, while onResume cancels it unconditionally,
        // so cancelling a timer that never started must be harmless.
        if (SettingsHolder.Companion.getInstance(super.view.getUiActivity()).isLoggedIn()) {
            AppLifecycleManager.getInstance().startBackgroundTimer();
        }
    }

    public void onStarted() {
        Log.e("OpentokPresenter", "onStart");
        if (SettingsHolder.Companion.getInstance(super.view.getUiActivity()).isLoggedIn()) {
            loggedIn = true;
        }
    }

    public void setAudioEnabled(boolean audioEnabled) {
        // Stores the flag as the flow's session-ready state, which onResume checks before deciding
        // whether to download a public session again.
        OpenTokFlow.getInstance().setSessionReady(audioEnabled);
    }

    public void sendAcceptCallSignal() {
        Log.e("OpentokPresenter", "sendAcceptCallSignal");

        // Requires an incoming call to have been received first, because the calling user is only
        // set by a RequestVideoCallVideo signal and is null before that. The caller's profile name
        // is sent as data, which lets the caller's signal filter treat it as addressed to them.
        OpenTokSessionManager.getInstance().sendSignal("AcceptingVideoCall", OpenTokSessionManager.getInstance().getCallingUser().getProfileName());
    }

    @Override
    public void onPrivateSessionConnected(Session session) {
        Log.e("OpentokPresenter", "onPrivateSessionConnected");
        if (isViewAttached()) {
            view.onSessionConnected(session);
        }
    }

    @Override
    public void onPublicSessionConnected(Session session) {
        Log.e("OpentokPresenter", "onPublicSessionConnected");
    }

    @Override
    public void onPrivateSessionDisconnected(Session session) {
        Log.e("OpentokPresenter", "onPrivateSessionDisconnected");
        if (isViewAttached()) {
            view.onDisconnected();
        }
    }

    @Override
    public void onPublicSessionDisconnected(Session session) {
        Log.e("OpentokPresenter", "onPublicSessionDisconnected");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        if (isViewAttached()) {
            view.onStreamReceived(session, stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        if (isViewAttached()) {
            view.onStreamDropped(session, stream);
        }
    }

    @Override
    public void onPublisherStreamCreated(PublisherKit publisherKit, Stream stream) {
        if (isViewAttached()) {
            view.onPublisherStreamCreated(publisherKit, stream);
        }
    }

    @Override
    public void onPublisherStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        if (isViewAttached()) {
            view.onPublisherStreamDestroyed(publisherKit, stream);
        }
    }

    @Override
    public void onSubscriberConnected(SubscriberKit subscriberKit) {
        if (isViewAttached()) {
            view.onVideoFrameReceived(subscriberKit);
        }
    }

    @Override
    public void onCleanup() {
        // Runs after a call ends. Clearing both flags allows the next call to be accepted, and the
        // public session is downloaded again so the user returns to the signalling room.
        Log.e("OpentokPresenter", "onCleanup");
        callAccepted = false;
        connectRequested = false;
        OpenTokFlow.getInstance().downloadPublicSession(view.getUiActivity());
    }

    @Override
    public void onIncomingCallRequest(OpenTokUser openTokUser, boolean checkSignal) {
        Log.e("OpentokPresenter", "onIncomingCallRequest: " + openTokUser.getProfileName() + " video: " + checkSignal);

        if (isViewAttached()) {
            view.onCallStarted(openTokUser, checkSignal);
        }
    }

    @Override
    public void onCallAccepted(OpenTokUser user) {
        Log.e("OpentokPresenter", " *** onCallAccepted: " + user.getProfileName());
        // Only the first acceptance proceeds; later ones are logged and ignored until onCleanup or
        // onAttach clears the flag.
        if (!callAccepted) {
            callAccepted = true;

            // Broadcasts this user's own profile name as busy. Other clients update their online
            // map, while this client skips its own echo.
            OpenTokSessionManager.getInstance().sendSignal("UpdateThisUserStatusAsBusy", OpenTokFlow.getInstance().getProfileName());

            OpenTokFlow.getInstance().createPrivateSession(view.getUiActivity(), user);

            if (isViewAttached()) {
                view.onStart();
            }
        } else {
            Log.i("OpentokPresenter", " *** CALL ALREADY ACCEPTED" + user.getProfileName());
        }
    }

    @Override
    public void onCallRejected(OpenTokUser user) {
        Log.e("OpentokPresenter", "User rejected the call");
        if (isViewAttached()) {
            view.onStop();
        }
    }

    @Override
    public void onPublicConnectionDestroyed(Session session, Connection connection) {
        Log.i("OpentokPresenter", "onPublicConnectionDestroyed");
    }

    @Override
    public void onPrivateConnectionDestroyed(Session session, Connection connection) {
        Log.e("OpentokPresenter", "onPrivateConnectionDestroyed");
        if (isViewAttached()) {
            view.onConnectionCreated(session, connection);
        }
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        Log.e("OpentokPresenter", "onConnectionCreated");
        if (isViewAttached()) {
            view.onConnectionDestroyed(session, connection);
        }
    }

    @Override
    public void onPublicTokenReceived(boolean success) {
        Log.e("OpentokPresenter", "onPublicTokenReceived - new? " + success);
        OpenTokModel openTokModel = ApplicationModel.getInstance().getOpenTokHolderModel().getPublicModel();
        // On a token error the model goes to the view and no connection is attempted.
        if (openTokModel.hasErrors()) {
            Log.e("OpentokPresenter", "Errors getting the token: " + openTokModel.getErrorModel().getErrorMessage());
            if (isViewAttached()) {
                view.onModelLoaded(openTokModel);
            }
            return;
        }
        // success is passed as newToken, so a freshly issued token forces the manager to replace
        // any existing session instead of keeping it.
        OpenTokSessionManager.getInstance().connectToSession(view.getUiActivity(), openTokModel.getSession(), openTokModel.getToken(), success);
    }

    @Override
    public void onPrivateTokenReceived(boolean success, boolean call) {
        Log.e("OpentokPresenter", "onPrivateTokenReceived - new? " + success + " Start Call? " + call);
        OpenTokModel openTokModel = ApplicationModel.getInstance().getOpenTokHolderModel().getPrivateModel();
        if (openTokModel.hasErrors()) {
            Log.e("OpentokPresenter", "Errors getting the token: " + openTokModel.getErrorModel().getErrorMessage());
            if (isViewAttached()) {
                view.onModelUpdated(openTokModel);
            }
            return;
        }
        Log.e("OpentokPresenter", "*** REFERENCE *** " + openTokModel.getReference());
        // With no reference and no call to start, there are no details to forward, so the view is
        // only asked to refresh.
        if (openTokModel.getReference() == null && !call) {
            if (isViewAttached()) {
                view.onRefresh();
            }
            return;
        }
        OpenTokFlow.getInstance().connectSession(view.getUiActivity(), openTokModel.getSession(), openTokModel.getToken(), true);
        // The side starting the call only connects. The other side also sends the session details
        // as a signal so the peer can download the same private session through
        // onOpenTokDetailsReceived.
        if (call) {
            Log.i("OpentokPresenter", "Start Call....");
        } else {
            OpenTokSessionManager.getInstance().sendSignal("UseTheseOpenTokDetails", buildOpenTokDetails(openTokModel));
        }
    }

    /**
     * Builds the JSON read by OpenTokSessionManager for UseTheseOpenTokDetails. For example
     * {"reference":"r1","profileid":"7","callerProfileName":"Ann",...} is delivered only on the
     * client whose own profile name is Ann. callerProfileName carries the string last passed to
     * sendVideoCallRequest. If a put throws, the partly filled object is still returned.
     */
    private String buildOpenTokDetails(OpenTokModel openTokModel) {
        JSONObject json = new JSONObject();
        try {
            json.put("reference", openTokModel.getReference());
            json.put("profileid", OpenTokSessionManager.getInstance().getPrimaryUser().getProfileId());
            json.put("callerProfileName", OpenTokSessionManager.getInstance().getCallDetails());
            json.put("callType", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void onOpenTokDetailsReceived(String reference, String profileId) {
        Log.e("OpentokPresenter", "onOpenTokDetailsReceived: " + reference);

        // Both values must be non-null. A missing key in the received JSON leaves them null, and
        // then no download starts.
        if (reference != null && profileId != null) {
            if (!connectRequested) {
                connectRequested = true;
                OpenTokFlow.getInstance().downloadPrivateSession(view.getUiActivity(), reference, profileId);
            }
        } else {
            Log.e("OpentokPresenter", "onOpenTokDetailsReceived: ALREADY HAVE THEM");
        }
    }

    @Override
    public void onErrorConnecting(OpenTokUser user) {

        if (isViewAttached()) {
            view.onPrivateSessionCreated(user);
        }
    }

    @Override
    public void onUserStatusUpdated(OpenTokUser user, boolean isPublic) {
        Log.i("OpentokPresenter", "onUserStatusUpdated: " + user.getProfileName() + ", " + isPublic);
        if (isViewAttached()) {
            view.onCallEnded(user, isPublic);
        }
    }

    @Override
    public void onPublicTokenError(Exception e) {
        Log.e("OpentokPresenter", "onPublicTokenError");
        // The exception may be null, so it is only printed when present.
        if (e != null) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserAway(OpenTokUser callerUser) {
        if (isViewAttached()) {
            view.onPrivateSessionDownloaded(callerUser);
        }
    }

    @Override
    public void onCallAttemptEnded(OpenTokUser callerUser) {
        if (isViewAttached()) {
            view.onUserChanged(callerUser);
        }
    }

    @Override
    public void onUserRejectedBusy(OpenTokUser callerUser) {
        if (isViewAttached()) {
            view.onUserLoaded(callerUser);
        }
    }
}
