/*
 * Ties the shared OpenTok singletons to the activity lifecycle and answers their callbacks to set
 * up video calls. On large screens, onResume makes this activity the callback of OpenTokFlow and
 * the listener of OpenTokSessionManager, requests the public session if it is not ready, and
 * cancels the background timer that onPause starts. The public token callback connects the session
 * manager to the public session. Accepting a call marks this user busy and asks OpenTokFlow for a
 * private session; the private token callback connects it and, unless this side starts the call,
 * signals the session details. Two flags stop a call from being accepted twice or the private
 * session from being requested twice, until onCleanup resets them.
 */
package com.sellalin.playboytvchat.video_chat;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.SessionListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.sellalin.playboytvchat.opentok.AppLifecycleManager;
import com.sellalin.playboytvchat.opentok.OpenTokFlow;
import com.sellalin.playboytvchat.opentok.OpenTokSessionManager;
import com.sellalin.playboytvchat.opentok.OpenTokUser;
import com.sellalin.playboytvchat.opentok.VideoCallActivity;
import com.sellalin.xpandedlibrary.R;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Video Call helper.
 * 
 * @see BaseActivity
 * @see VideoCallActivity
 */
public class BaseVideoCall extends BaseActivity implements SessionListener{
	
	/**
	 * Set by the first onCallAccepted so that later acceptances only log; cleared in onCreate and
	 * onCleanup.
	 */
	private boolean callAccepted = false;
	/**
	 * Set when onOpenTokDetailsReceived first downloads a private session, so repeated details do
	 * not request another; cleared in onCreate and onCleanup.
	 */
	private boolean openTokRequested = false;
	/**
	 * Static, so one value is shared by every instance of this class and its subclasses; it is
	 * refreshed from isLargeScreen in onCreate, onStart and onResume and cleared in onDestroy, so
	 * destroying one activity clears it for any other that is still alive.
	 */
	static boolean largeScreen;
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("BaseVideoCall", "onCreate");
		callAccepted = false;
		openTokRequested = false;
		
		if (isLargeScreen(this)){
			largeScreen = true;
		}else{
			largeScreen = false;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();	
		Log.e("BaseVideoCall", "onResume");
		
		// Only on large screens are the singletons pointed at this activity and the public session
		// checked; on other screens resume does nothing beyond the superclass.
		if (isLargeScreen(this)){
			largeScreen = true;
			
			// Registered again on each resume, so an activity that returns to the front receives
			// the flow and session callbacks handled below.
			OpenTokFlow.getInstance().setCallback(this);
			OpenTokSessionManager.getInstance().setListener(this);
			
			// Requests the public session only when OpenTokFlow reports that it is not ready, so
			// resuming with a ready session does not repeat the download.
			if(!OpenTokFlow.getInstance().isSessionReady()){
				OpenTokFlow.getInstance().downloadPublicSession(BaseVideoCall.this);
			}
			if(AppLifecycleManager.getInstance().inBackground){
				Log.i("BaseVideoCall", "App was in background");
			}
			// Cancels the timer that onPause starts, so a pause followed by a resume of a
			// large-screen activity stops it.
			AppLifecycleManager.getInstance().cancelBackgroundTimer();
		}

	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("BaseVideoCall", "onDestroy");
		largeScreen = false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onStart()
	{
		super.onStart();
		Log.e("BaseVideoCall", "onStart");
		
		if (isLargeScreen(this)){
			largeScreen = true;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("BaseVideoCall", "onPause");
		
		if (isLargeScreen(this)){
			// Started on every pause of a large-screen activity and cancelled by the next
			// onResume; what happens when it runs out is decided by AppLifecycleManager.
			AppLifecycleManager.getInstance().startBackgroundTimer();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("BaseVideoCall", "onStop");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPrivateSessionConnected(Session session) { 
		Log.e("BaseVideoCall", "onPrivateSessionConnected");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPublicSessionConnected(Session session) {
		Log.e("BaseVideoCall", "onPublicSessionConnected");		
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPrivateSessionDisconnected(Session session) {
		Log.e("BaseVideoCall", "onPrivateSessionDisconnected");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPublicSessionDisconnected(Session session) {
		Log.e("BaseVideoCall", "onPublicSessionDisconnected");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCleanup(){
		Log.i("BaseVideoCall", "onCleanup");
		// Resetting both guards lets the next call be accepted and the next private session be
		// requested; the public session is then downloaded again.
		callAccepted = false;
		openTokRequested = false;
		OpenTokFlow.getInstance().downloadPublicSession(BaseVideoCall.this);
	}
	
	@Override
	public void onIncomingCallRequest(final OpenTokUser user, boolean video) {
		Log.i("BaseVideoCall", "onIncomingCallRequest: " + user.getProfileName() + " video: " + video);	
		// Posted to the UI thread, so the call screen opens there whichever thread delivers the
		// request; the video flag is only logged.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bundle b = new Bundle();
				b.putSerializable("EXTRAS_CALLER", user);
				openActivity(VideoCallActivity.class, b);
			}
		});
	}
	
	@Override
	protected void onPositiveAction(int requestCode){
		// Positive choice on the incoming call dialog: the busy signal is sent and the call screen
		// opened with no extras only while the session manager still holds a calling user.
		if(requestCode == 30){// incoming call dialog
			if(OpenTokSessionManager.getInstance().getCallingUser() != null){
				OpenTokSessionManager.getInstance().sendSignal("UpdateThisUserStatusAsBusy", OpenTokFlow.getInstance().getProfileName());
				openActivity(VideoCallActivity.class, null);
			}else{
				Log.e("BaseVideoCall", "CallerUser is NULL");
			}
		}else if(requestCode == 31){// error connecting dialog
			// Both buttons of dialog 31 send the same ErrorConnecting signal with the call details
			// and then close this activity.
			OpenTokSessionManager.getInstance().sendSignal("ErrorConnecting", OpenTokSessionManager.getInstance().getCallDetails());
			finish();
		}
	}
	
	@Override
	protected void onNegativeAction(int requestCode){
		if(requestCode == 30){// incoming call dialog
			if(OpenTokSessionManager.getInstance().getCallingUser() != null){
				// Declining sends the caller's profile name, while accepting in onPositiveAction
				// sends this user's own profile name.
				OpenTokSessionManager.getInstance().sendSignal("RejectingVideoCall", OpenTokSessionManager.getInstance().getCallingUser().getProfileName());
			}else{
				Log.e("BaseVideoCall", "OpentokOnlineStatusRoom.getInstance().getCallerUser() is NULL");
			}
		}else if(requestCode == 31){// error connecting dialog
			OpenTokSessionManager.getInstance().sendSignal("ErrorConnecting", OpenTokSessionManager.getInstance().getCallDetails());
			finish();
		}
	}
	
	@Override
	public void onCallAccepted(OpenTokUser user) {
		Log.i("BaseVideoCall", " *** onCallAccepted: " + user.getProfileName());
		// Only the first acceptance acts: the toast, busy signal and private session request run
		// once until onCleanup or a new onCreate clears the flag. For example, two accept
		// callbacks for the same user create one private session.
		if(!callAccepted){
			callAccepted = true;
			showToast("Call accepted", Toast.LENGTH_SHORT);
			OpenTokSessionManager.getInstance().sendSignal("UpdateThisUserStatusAsBusy", OpenTokFlow.getInstance().getProfileName());
			OpenTokFlow.getInstance().createPrivateSession(this, user);
		}else{
			Log.i("BaseVideoCall", " *** CALL ALREADY ACCEPTED" + user.getProfileName());
		}
	}

	@Override
	public void onCallRejected(OpenTokUser user) {
		Log.e("BaseVideoCall", "User rejected the call");
		showToast("Call rejected", Toast.LENGTH_SHORT);
		finish();
	}

	@Override
	public void onPublicConnectionDestroyed(Session session, Connection connection) {
		Log.e("BaseVideoCall", "onPublicConnectionDestroyed");		
	}

	@Override
	public void onPrivateConnectionDestroyed(Session session, Connection connection) {
		Log.e("BaseVideoCall", "onPrivateConnectionDestroyed");		
	}

	@Override
	public void onConnectionCreated(Session session, Connection connection) {
		Log.e("BaseVideoCall", "onConnectionCreated");		
	}

	@Override
	public void onUserStatusUpdated(OpenTokUser user, boolean on) {
		Log.i("BaseVideoCall", "onUserStatusUpdated: " + user.getProfileName() + ", " + on);
	}

	@Override
	public void onErrorConnecting(OpenTokUser user) {}

	@Override
	public void onCallAttemptEnded(OpenTokUser user) {}

	@Override
	public void onUserRejectedBusy(OpenTokUser user) {}

	@Override
	public void onUserAway(OpenTokUser user) {}

	@Override
	public void onStreamReceived(Session session, Stream stream) {}

	@Override
	public void onStreamDropped(Session session, Stream stream) {}

	@Override
	public void onPublisherStreamCreated(PublisherKit publisher, Stream stream) {}

	@Override
	public void onPublisherStreamDestroyed(PublisherKit publisher, Stream stream) {}

	@Override
	public void onSubscriberConnected(SubscriberKit subscriber) {}

	@Override
	public void onPublicTokenReceived(boolean requiresUpdate) {
		Log.e("BaseVideoCall", "onPublicTokenReceived - new? " + requiresUpdate);
		final OpenTokModel model = ApplicationModel.getInstance().getOpenTokHolderModel().getPublicModel();
		// On a token error, dialog 31 is shown unless the error is an authorization error, in
		// which case nothing is shown; in both cases no session is connected.
		if(model.hasErrors()){
			Log.e("BaseVideoCall", "Errors getting the token: " + model.getErrorModel().getErrorMessage());
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!model.getErrorModel().hasAuthorizationError()){
						showDialog(31, getString(R.string.error), "" + model.getErrorModel().getErrorMessage(), getString(R.string.close), null);
					}					
				}
			});
			return;
		}		
		// requiresUpdate is passed to connectToSession unchanged.
		OpenTokSessionManager.getInstance().connectToSession(this, model.getSession(), model.getToken(), requiresUpdate);	
	}
	
	@Override
	public void onPrivateTokenReceived(boolean requiresUpdate, boolean startCall) {
		Log.e("BaseVideoCall", "onPrivateTokenReceived - new? " + requiresUpdate + " Start Call? " + startCall);
		final OpenTokModel model = ApplicationModel.getInstance().getOpenTokHolderModel().getPrivateModel();
		// Unlike the public path, a private token error always shows the dialog, including for
		// authorization errors.
		if(model.hasErrors()){
			Log.e("BaseVideoCall", "Errors getting the token: " + model.getErrorModel().getErrorMessage());
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showDialog(31, getString(R.string.error), "" + model.getErrorModel().getErrorMessage(), getString(R.string.close), null);
				}
			});
			return;
		}
		Log.e("BaseVideoCall", "*** REFERENCE *** " + model.getReference());
		// Without a reference, only a call that this side is starting may go on; when startCall is
		// false the reference is needed for the details signal below, so an error dialog is shown
		// instead.
		if(model.getReference() == null && !startCall){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showDialog(31, getString(R.string.error), "Error connecting", getString(R.string.close), null);
				}
			});
			return;
		}
		// The private session is always connected with the last argument true, whatever
		// requiresUpdate says.
		OpenTokFlow.getInstance().connectSession(this, model.getSession(), model.getToken(), true);
		
		// When startCall is false, the details go out as the UseTheseOpenTokDetails signal; when
		// it is true, nothing more is sent here.
		if(startCall){
			Log.i("BaseVideoCall", "Start Call....");
		}else{			
			OpenTokSessionManager.getInstance().sendSignal("UseTheseOpenTokDetails", buildDetailsJson(model));
		}	
	}
	
	/**
	 * Builds the signal payload with callType always false. org.json drops a key whose value is
	 * null, so a null reference is left out. If a put throws, the stack trace is printed and the
	 * object is returned with only the keys added before that put.
	 */
	private String buildDetailsJson(OpenTokModel model){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("reference", model.getReference());
			jsonObject.put("profileid", OpenTokSessionManager.getInstance().getPrimaryUser().getProfileId());
			jsonObject.put("callerProfileName", OpenTokSessionManager.getInstance().getCallDetails());
			jsonObject.put("callType", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}

	@Override
	public void onPublicTokenError(Exception e) {
		Log.e("BaseVideoCall", "onPublicTokenError");
		if(e != null){
			e.printStackTrace();
		}
	}

	@Override
	public void onOpenTokDetailsReceived(String sessionId, String token) {
		Log.e("BaseVideoCall", "onOpenTokDetailsReceived: " + sessionId);
		// A null id or token ends the method with only a log, and no private session is requested.
		if(sessionId == null || token == null){
			Log.e("BaseVideoCall", "onOpenTokDetailsReceived: ALREADY HAVE THEM");
			return;
		}
		// Only the first non-null details start a private session download; later ones are ignored
		// until onCleanup resets the flag.
		if(!openTokRequested){
			openTokRequested = true;
			OpenTokFlow.getInstance().downloadPrivateSession(BaseVideoCall.this, sessionId, token);
		}
		
	}
	
}
