/*
 * Runs one side of a one-to-one OpenTok video call, placing it or answering it depending on an
 * intent flag, and tears it down when the activity finishes. onCreate reads the role from the
 * intent and fills in the other party's name and photo. The caller then sends a call request and
 * starts a 60-second no-answer timer; the receiver starts vibration and a looping ringtone.
 * Session events arrive through callListener, which is bound to openTokController: a connected
 * session leads to answerVideoCall, which publishes the local camera, and a received stream is
 * subscribed and shown full screen. The first remote video frame marks the chat start, which feeds
 * the rating counter and, for the caller, a countdown that ends the call; onDestroy releases the
 * publisher, disconnects any shared session, cancels timers, stops ringing and may open the rating
 * screen.
 */
package com.sellalin.playboytvchat.opentok;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.sellalin.playboytvchat.model.RateVideoChatModel;
import com.sellalin.playboytvchat.model.UserCachePhotoModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.video_chat.RateVideoChatActivity;
import com.sellalin.xpandedlibrary.LauncherActivity;
import com.sellalin.xpandedlibrary.R;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

/**
 * Implements FileObjectListener so FileObjectCache can report when the other party's photo has
 * been downloaded; onFileCached then draws it.
 */
public class VideoCallActivity extends BaseActivity implements FileObjectListener {

    private Handler handler = new Handler();
    private RelativeLayout publisherView;
    private RelativeLayout subscriberView;
    private ImageView videoButton;
    private ImageView callButton;
    private ImageView micButton;
    private ImageView soundButton;
    private ImageView switchCameraButton;
    private CircleImageView calleeImageView;
    private CircleImageView callerImageView;
    private TextView callingTimerText;
    private ProgressBar loadingSpinner;
    /**
     * Local camera stream. It is created lazily by the first accepting answerVideoCall and
     * destroyed in onDestroy; the mic, camera-switch and video buttons do nothing while it is
     * null.
     */
    private Publisher publisher;
    /**
     * The single remote stream on screen, null until one is subscribed. onStreamReceived
     * subscribes only while this is null, so later streams just wait in OpenTokFlow's list.
     */
    private Subscriber subscriber;
    private boolean isConnected = false;
    private boolean isVisible = false;
    /**
     * URL of the other party's photo. For the caller, loadPhoto builds it from the user model; for
     * the receiver, it comes from userCachePhotoModel. A null or empty value means nothing is
     * downloaded.
     */
    private String photoUrl = null;
    /**
     * True when this device placed the call. It picks which name and photo views are used and
     * whether the no-answer and expiration timers run, and it makes end-call and the back key send
     * CallAttemptEnded instead of a rejection.
     */
    private boolean isCaller = false;
    /**
     * True while the call is unanswered. startCallTimeout sets it for the caller and onCreate sets
     * it for the receiver. Accept, onStart, onStop and the timeout clear it; the back key and
     * end-call use it to choose what to send.
     */
    private boolean isRinging = false;
    /**
     * Caller's 60-second no-answer countdown; it must be cancelled once the call starts or it
     * would still hang up.
     */
    private CountDownTimer callTimer;
    /**
     * Caller's countdown of the allowed call length, started when the first remote frame arrives.
     */
    private CountDownTimer expirationTimer;
    private ImageView acceptButton;
    private ImageView declineButton;
    private ImageView endCallButton;
    private LinearLayout bottomControls;
    private MediaPlayer ringtonePlayer;
    private NotificationManager notificationManager;
    private DataModel dataModel = null;
    private UserModel calleeUser = null;
    private UserCachePhotoModel userCachePhotoModel;
    private LinearLayout callingLayout;
    private OpenTokUser callerUser;
    private RateVideoChatModel rateModel;
    /**
     * Wall-clock milliseconds of the first received video frame; zero means the chat never
     * started, so onDestroy skips the rating prompt.
     */
    private long chatStartTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();

        Log.i("VideoCallActivity", "OnCreate");
        // Lets an incoming call turn the screen on and show above the lock screen, and keeps the
        // screen on for the length of the call.
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.video_call);

        // The listener is bound before any signal is sent below, so replies to the call request
        // reach callListener.
        openTokController.bindView(callListener);
        openTokController.setAudioEnabled(true);

        userCachePhotoModel = BaseActivity.loadUserCachePhotoModel(this);
        rateModel = BaseActivity.loadRateVideoChatModel(this);

        calleeImageView = (CircleImageView) findViewById(R.id.video_call_profile_image);
        callerImageView = (CircleImageView) findViewById(R.id.video_caller_profile_image);
        callingTimerText = (TextView) findViewById(R.id.video_call_profile_calling_timer_text);
        publisherView = (RelativeLayout) findViewById(R.id.publisherview);
        subscriberView = (RelativeLayout) findViewById(R.id.subscriberview);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
        bottomControls = (LinearLayout) findViewById(R.id.video_call_bottom_controls);

        publisherView.setVisibility(View.VISIBLE);
        subscriberView.setVisibility(View.VISIBLE);

        acceptButton = (ImageView) findViewById(R.id.video_call_receiver_accept_btn);
        declineButton = (ImageView) findViewById(R.id.video_call_receiver_decline_btn);
        endCallButton = (ImageView) findViewById(R.id.video_call_receiver_endcall_btn);

        switchCameraButton = (ImageView) findViewById(R.id.video_call_switch_camera);
        micButton = (ImageView) findViewById(R.id.video_call_mic_on_off);
        soundButton = (ImageView) findViewById(R.id.video_call_sound_on_off);
        videoButton = (ImageView) findViewById(R.id.video_call_video_on_off);
        callingLayout = (LinearLayout) findViewById(R.id.video_call_layout_calling);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        final TextView callingNameView = (TextView) findViewById(R.id.video_call_profile_calling_profilename);

        final TextView callerNameView = (TextView) findViewById(R.id.video_call_profile_caller_profilename);
        final LinearLayout callerLayout = (LinearLayout) findViewById(R.id.video_call_profile_caller_layout);

        // The role comes from the launching intent; a missing extra defaults to receiver.
        isCaller = getIntent().getBooleanExtra("BOOLEAN", false);
        dataModel = (DataModel) getIntent().getSerializableExtra("DATA");

        if (isCaller) {
            Log.e("VideoCallActivity", "Is the Caller");
            // The caller path expects a "USER" extra holding the callee; its profile name is used
            // both for display and to match later session events.
            calleeUser = (UserModel) getIntent().getSerializableExtra("USER");
            callingNameView.setText(calleeUser.getProfileName());

            loadPhoto(calleeUser);

            callingLayout.setVisibility(View.VISIBLE);

            // Sends the call request addressed by profile name, then arms the no-answer timer,
            // which also sets isRinging.
            OpenTokSessionManager.getInstance().sendVideoCallRequest(calleeUser.getProfileName());

            startCallTimeout();
        } else {
            Log.e("VideoCallActivity", "Is the Receiver");
            // The receiver starts ringing at once; ringing stops when the call is accepted,
            // declined, dismissed with the back key, or the activity is destroyed.
            isRinging = true;
            callerUser = (OpenTokUser) getIntent().getSerializableExtra("EXTRAS_CALLER");

            callerLayout.setVisibility(View.VISIBLE);
            callerNameView.setVisibility(View.VISIBLE);
            callerNameView.setText("Incoming call from " + callerUser.getProfileName());

            // Until the call is answered, accept and decline take the place of end-call.
            acceptButton.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.VISIBLE);
            endCallButton.setVisibility(View.GONE);

            startRinging();

            // The receiver looks up the caller's photo URL in the local per-profile cache instead
            // of a user model; the download result arrives in onFileCached.
            photoUrl = userCachePhotoModel.getPhoto(callerUser.getProfileId());
            if (photoUrl != null && photoUrl.length() > 0) {
                FileObjectCache.getInstance().enqueue(photoUrl, this, true);
            }
        }


        // Click listeners are wired last because they depend on isCaller and on the views found
        // above.
        initialiseViews();
    }


    /**
     * Takes the largest available size in the order XLarge, Large, Medium, Small, prefixes it with
     * the data model's photos path and queues the download. With no photo it stores an empty URL
     * and queues nothing. For example, a model with only a medium photo "m.jpg" and path P gives P
     * + "m.jpg".
     */
    private void loadPhoto(final UserModel model) {
        if (model.getPhotos().hasXLargePhoto()) {
            photoUrl = dataModel.getPhotosPath() + model.getPhotos().getXLarge();

        } else if (model.getPhotos().hasLargePhoto()) {
            photoUrl = dataModel.getPhotosPath() + model.getPhotos().getLarge();

        } else if (model.getPhotos().hasMediumPhoto()) {
            photoUrl = dataModel.getPhotosPath() + model.getPhotos().getMedium();

        } else if (model.getPhotos().hasSmallPhoto()) {
            photoUrl = dataModel.getPhotosPath() + model.getPhotos().getSmall();
        } else {
            photoUrl = "";
        }

        if (photoUrl.length() > 0) {
            FileObjectCache.getInstance().enqueue(photoUrl, this, true);
        }
    }


    /**
     * Draws the downloaded bitmap into the view for the other party: the callee image when
     * calling, the caller image when receiving.
     */
    private void setCachedImage(final String photoUrl) {
        if (isCaller) {
            calleeImageView.setImageBitmap(FileObjectCache.getInstance().loadBitmap(photoUrl));
        } else {
            callerImageView.setImageBitmap(FileObjectCache.getInstance().loadBitmap(photoUrl));
        }
    }


    /**
     * Receives session and call events from openTokController. The callbacks that show dialogs
     * post their work with runOnUiThread; the others act directly.
     */
    private final OpenTokContract.View2 callListener = new OpenTokContract.View2() {

        @Override
        public void onCallEnded() {
        }


        @Override
        public void onDisconnected() {
        }

        @Override
        public void onStart() {
            // Once the session starts, ringing is over and the no-answer timer is cancelled, so
            // the caller is not hung up 60 seconds after dialling.
            isRinging = false;
            if (callTimer != null) {
                callTimer.cancel();
            }

        }


        @Override
        public void onStop() {
            // Does the same cleanup as onStart, then closes the screen.
            isRinging = false;
            if (callTimer != null) {
                callTimer.cancel();
            }

            VideoCallActivity.this.finish();
        }

        @Override
        public void onModelLoaded(final OpenTokModel openTokModel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error dialog appears only when the model does not report an
                    // authorization error. Dialog id 31 gets no extra handling in onPositiveAction
                    // or onNegativeAction, so the screen stays open.
                    if (!openTokModel.getErrorModel().hasAuthorizationError()) {
                        showDialog(31, getString(R.string.error), "" + openTokModel.getErrorModel().getErrorMessage(),
                                getString(R.string.close), null);
                    }
                }
            });
        }


        @Override
        public void onModelUpdated(final OpenTokModel openTokModel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!openTokModel.getErrorModel().hasAuthorizationError()) {
                        showDialog(31, getString(R.string.error), "" + openTokModel.getErrorModel().getErrorMessage(),
                                getString(R.string.close), null);
                    }
                }
            });
        }


        @Override
        public void onRefresh(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(31, getString(R.string.error), "Error connecting" ,
                            getString(R.string.close), null);

                }
            });
        }

        @Override
        public void onSessionConnected(final Session session) {
            hideView(R.id.video_call_profile_receiver_progressbar, true);

            // Connecting to the session counts as accepting for both roles: answerVideoCall builds
            // the local camera and publishes it.
            answerVideoCall(true);
        }


        @Override
        public void onStreamReceived(final Session session, final Stream stream) {
            // Every received stream is recorded in OpenTokFlow so that unsubscribeFromStream can
            // fall back to the next one; only the first is subscribed while subscriber is null.
            OpenTokFlow.getInstance().addStream(stream);

            if (subscriber == null) {
                subscribeToStream(stream);
            }
        }


        @Override
        public void onStreamDropped(final Session session, final Stream stream) {
            if (subscriber != null) {
                unsubscribeFromStream(stream);
            }

            // The activity finishes on any dropped stream, even when unsubscribeFromStream has
            // just switched to another queued stream.
            VideoCallActivity.this.finish();
        }


        @Override
        public void onPublisherStreamCreated(final PublisherKit publisher, final Stream stream) {
            Log.e("VideoCallActivity", "onStreamCreated");
        }


        @Override
        public void onPublisherStreamDestroyed(final PublisherKit publisher, final Stream stream) {
            Log.e("VideoCallActivity", "onStreamDestroyed");

            // When the published stream ends, it is removed from the queue, and the subscriber is
            // dropped only if it was showing that same stream.
            if (subscriber != null) {
                unsubscribeFromStream(stream);
            }
        }


        @Override
        public void onVideoFrameReceived(final SubscriberKit subscriber) {
            Log.i("VideoCallActivity", "First frame received");
            // The first frame means the remote video is live. Hide the spinner shown by
            // subscribeToStream, lay the remote view out full screen and start chat timing.
            loadingSpinner.setVisibility(View.GONE);

            styleSubscriber(VideoCallActivity.this.subscriber);

            // chat started - first frame received
            onChatStarted();
        }


        @Override
        public void onConnectionCreated(final Session session, final Connection conn) {
            Log.e("VideoCallActivity", "onPrivateConnectionDestroyed");
            // This callback shows "Disconnected" and closes the screen.
            showToast("Disconnected", Toast.LENGTH_LONG);

            VideoCallActivity.this.finish();
        }


        @Override
        public void onConnectionDestroyed(final Session session, final Connection conn) {
            Log.e("VideoCallActivity", "onConnectionCreated");

            // This callback is treated as accepting the call; the null check in answerVideoCall
            // keeps it from creating a second publisher.
            answerVideoCall(true);
        }


        @Override
        public void onPrivateSessionCreated(OpenTokUser user) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a connection error dialog on the UI thread.
                    showDialog(31, getString(R.string.error), getString(R.string.error_connecting),
                            getString(R.string.close), null);
                }
            });
        }

        @Override
        public void onUserChanged(OpenTokUser user) {
            Log.i("VideoCallActivity", "onCallAttempEnded: missed call");
            // Treated as a missed call: it posts a notification naming the user, then closes the
            // screen.
            sendMissedCallNotification(user);
            VideoCallActivity.this.finish();
        }


        @Override
        public void onPrivateSessionDownloaded(final OpenTokUser user) {

            // Only the caller reacts, and only when the event names the callee it called. Dialog
            // 32 closes the activity whichever button dismisses it.
            if (isCaller) {
                if (user.getProfileName().equalsIgnoreCase(calleeUser.getProfileName())) {
                    showDialog(32, "Away", calleeUser.getProfileName() + " is away. We have let him know you called", getString(R.string.close), null);

                } else {
                    Log.e("VideoCallActivity", "profiles dont match");
                }
            }
        }


        @Override
        public void onUserLoaded(OpenTokUser user) {
            if (isCaller) {
                if (isRinging) {
                    if (calleeUser != null) {
                        // While the caller is still waiting for an answer, a matching event for
                        // the callee is taken as busy and ends the attempt; names are compared
                        // ignoring case.
                        if (user.getProfileName() != null && calleeUser.getProfileName().equalsIgnoreCase(user.getProfileName())) {
                            showToast("User is Busy", Toast.LENGTH_SHORT);

                            VideoCallActivity.this.finish();
                        }
                    }
                }
            }
        }


        @Override
        public void onCallEnded(final OpenTokUser user, boolean online) {
            if (isCaller) {
                if (calleeUser != null) {
                    if (user.getProfileName() != null && calleeUser.getProfileName().equalsIgnoreCase(user.getProfileName())) {

                        Log.i("VideoCallActivity", "onUserStatusUpdated: " + user.getProfileName() + " available? " + online);

                        if (online) {
                            Log.i("VideoCallActivity", "My Called User just got online - update UI\n" + user.getProfileName());
                        } else {
                            if (user.getOnlineState() == OpenTokUser.OnlineState.OnlineStateBusy) {
                                // they are busy
                                Log.i("VideoCallActivity", "User is busy");
                            }
                        }
                    }
                }
            }

        }


        @Override
        public void onCallStarted(final OpenTokUser user, boolean online) {
            // An incoming call that arrives while this screen is open is refused with a busy
            // signal to that user.
            Log.e("VideoCallActivity", "WRONG: Incoming call alert: " + user.getProfileName());
            // already in video call so reject
            OpenTokSessionManager.getInstance().sendSignal("RejectingVideoCallBusy", user.getProfileName());
        }


        @Override
        public Activity getUiActivity() {
            return VideoCallActivity.this;
        }
    };


    private void initialiseViews() {
        Log.i("VideoCallActivity", "initialiseViews");


        micButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                if (publisher != null) {
                    // Each media toggle flips the state first and then picks the icon from the new
                    // state, so while audio is on the icon offers muting. The toggle does nothing
                    // until a publisher exists.
                    publisher.setPublishAudio(!publisher.getPublishAudio());

                    if (publisher.getPublishAudio()) {
                        micButton.setImageResource(R.drawable.btn_mute_mic);
                    } else {
                        micButton.setImageResource(R.drawable.btn_unmute_mic);
                    }
                }
            }
        });


        switchCameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                if (publisher != null) {
                    publisher.swapCamera();
                }
            }
        });


        soundButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                if (subscriber != null) {
                    // Toggling subscribe-to-audio silences or restores the remote party on this
                    // device only; what the remote side publishes is unaffected.
                    subscriber.setSubscribeToAudio(!subscriber.getSubscribeToAudio());

                    if (subscriber.getSubscribeToAudio()) {
                        soundButton.setImageResource(R.drawable.btn_mute);
                    } else {
                        soundButton.setImageResource(R.drawable.btn_unmute);
                    }
                }
            }
        });


        videoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                if (publisher != null) {
                    publisher.setPublishVideo(!publisher.getPublishVideo());

                    if (publisher.getPublishVideo()) {
                        videoButton.setImageResource(R.drawable.btn_hide_video);
                    } else {
                        videoButton.setImageResource(R.drawable.btn_show_video);
                    }
                }
            }
        });


        acceptButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // Tells the caller the call is accepted; the caller then creates the private session.
                openTokController.sendAcceptCallSignal();

                // Accepting ends ringing here. The camera is published separately, by
                // answerVideoCall when onSessionConnected arrives.
                isRinging = false;
                acceptButton.setVisibility(View.GONE);
                declineButton.setVisibility(View.GONE);
                endCallButton.setVisibility(View.VISIBLE);

                stopRinging();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }

                }, 2000);

            }
        });


        declineButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                // Declining sends a rejection to the calling user, if one is known, and then
                // finishes.
                answerVideoCall(false);
            }
        });

        // For the caller, end-call appears only after one second. Until then the back key also
        // does nothing while ringing, because it checks this button's visibility.
        if (isCaller) {
            endCallButton.setVisibility(View.GONE);
            endCallButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCallButton.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        endCallButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                Log.e("VideoCallActivity", "EndCall: isCaller: " + isCaller + ", isRinging: " + isRinging);
                // While the caller's attempt is still unanswered, the other side is told it ended.
                // In every case the screen closes, and onDestroy does the session teardown.
                if (isCaller && isRinging) {
                    OpenTokSessionManager.getInstance().sendSignal("CallAttemptEnded", OpenTokSessionManager.getInstance().getCallDetails());
                }

                VideoCallActivity.this.finish();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        AppLifecycleManager.getInstance().cancelBackgroundTimer();

        openTokController.onResume();

        // Announces this user as busy each time the screen resumes; onDestroy sends the matching
        // available signal.
        OpenTokSessionManager.getInstance().sendSignal("UpdateThisUserStatusAsBusy", OpenTokFlow.getInstance().getProfileName());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("VideoCallActivity", "onDestroy");

        if (isVisible) {
            isVisible = false;
        }


        OpenTokFlow.getInstance().setSessionReady(false); // means the UI is not ready once more
        // Releases the local camera stream if one was created.
        if (publisher != null) {
            publisher.destroy();
        }
        // Pairs with the busy signal sent from onResume.
        OpenTokSessionManager.getInstance().sendSignal("UpdateThisUserStatusAsAvailable", OpenTokFlow.getInstance().getProfileName());

        // disconnect if it's been connected
        if (OpenTokFlow.getInstance().getSession() != null) {
            // After disconnecting, the shared flow state is cleared and its caller flag is reset,
            // so the next call starts from a clean state.
            OpenTokFlow.getInstance().getSession().disconnect();
            OpenTokFlow.getInstance().cleanup();
            OpenTokFlow.getInstance().setCaller(false);
        }

        // The timers are cancelled here; otherwise their onFinish would still fire after the
        // activity is gone, sending CallAttemptEnded or calling finish.
        if (callTimer != null) {
            callTimer.cancel();
        }

        if (expirationTimer != null) {
            expirationTimer.cancel();
        }

        // Also stops a ringtone left running when the receiver never answered.
        stopRinging();

        // The rating prompt needs a started chat and more than 60,000 ms in it. For example, a
        // start at 1,000,000 and destroy at 1,075,000 give 75,000 ms, so rateModel then decides
        // whether to show it.
        if (chatStartTime > 0) {
            long totalChatTime = System.currentTimeMillis() - chatStartTime;
            if (totalChatTime > (1000 * 60)) { // spent more than 60 seconds in chat
                if (rateModel.isTimeToShow()) {
                    openActivity(RateVideoChatActivity.class, null);
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The back key is always consumed and handled by role and ringing state. A ringing
        // receiver declines the call. A ringing caller cancels only once end-call is visible, and
        // otherwise nothing happens. In any other state, ringing stops and the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.i("VideoCallActivity", "onKeyBack: ringing: " + isRinging + ", isCaller: " + isCaller);
            if (isRinging && !isCaller) {
                answerVideoCall(false);
            } else {
                if (isCaller && isRinging) {
                    if (endCallButton.getVisibility() == View.VISIBLE) {
                        OpenTokSessionManager.getInstance().sendSignal("CallAttemptEnded", OpenTokSessionManager.getInstance().getCallDetails());

                        VideoCallActivity.this.finish();
                    }
                } else {
                    stopRinging();
                    finish();
                }
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * With accept false, it stops ringing, sends a rejection to OpenTokSessionManager's calling
     * user if there is one, and finishes. With accept true, it switches to the in-call layout,
     * creates and shows the publisher once, publishes it if a session exists, and swaps accept and
     * decline for end-call. It may be called several times, from onSessionConnected and
     * onConnectionDestroyed.
     */
    private void answerVideoCall(final boolean accept) {

        Log.i("VideoCallActivity", "onAnswerVideoCall: " + accept);

        stopRinging();

        if (!accept) {
            if (OpenTokSessionManager.getInstance().getCallingUser() != null) {
                OpenTokSessionManager.getInstance().sendSignal("RejectingVideoCall", OpenTokSessionManager.getInstance().getCallingUser().getProfileName());
            }
            finish();
            return;
        }

        callingLayout.setVisibility(View.GONE);
        hideView(R.id.video_call_profile_caller_profilename, false);

        micButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        soundButton.setVisibility(View.VISIBLE);
        videoButton.setVisibility(View.VISIBLE);


        if (publisher == null) {
            publisher = new Publisher(this, "publisher", Publisher.CameraCaptureResolution.LOW, Publisher.CameraCaptureFrameRate.FPS_15);
            publisher.setPublisherListener(OpenTokFlow.getInstance());

            // If capture starts on camera 0, it is swapped to the next camera before its view is
            // added.
            if (publisher.getCameraId() == 0) {
                publisher.swapCamera();
            }

            addPublisherView(publisher);

            // Publishing needs a session in OpenTokFlow; without one, the preview shows but
            // nothing is sent.
            if (OpenTokFlow.getInstance().getSession() != null) {
                OpenTokFlow.getInstance().getSession().publish(publisher);
            }
        }


        loadingSpinner.setVisibility(View.GONE);


        if (accept) {
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            endCallButton.setVisibility(View.VISIBLE);
        } else {
            // reject the call
            finish();
        }

    }

    /**
     * Vibrates with the RetryConfig.delaysMs pattern, repeating from index 0 until cancelled, and
     * loops the ringtone. If the player cannot be created or started, the error is logged and the
     * call goes on without sound.
     */
    private void startRinging() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(RetryConfig.delaysMs, 0);

        try
        {
            ringtonePlayer = MediaPlayer.create(this, R.raw.mf_ringtone);
            ringtonePlayer.start();
            ringtonePlayer.setLooping(true);
            ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Can be called repeatedly: vibration is always cancelled, but the player is stopped, released
     * and nulled only while it exists. Callers include answerVideoCall, accept, the back key and
     * onDestroy.
     */
    private void stopRinging() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.cancel();

        try {
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void subscribeToStream(final Stream stream) {
        // Creates the subscriber for one stream and subscribes through the shared session, which
        // must exist. Its view is added later by styleSubscriber, once the first frame arrives.
        subscriber = new Subscriber(VideoCallActivity.this, stream);
        subscriber.setVideoListener(OpenTokFlow.getInstance());
        OpenTokFlow.getInstance().getSession().subscribe(subscriber);

        // The spinner appears only when video is subscribed, and onVideoFrameReceived hides it
        // again.
        if (subscriber.getSubscribeToVideo()) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Removes the stream from the queue. If it is the one on screen, its view and the subscriber
     * are dropped and the first remaining queued stream, if any, is subscribed in its place.
     * Callers check that subscriber is not null first.
     */
    private void unsubscribeFromStream(final Stream stream) {
        OpenTokFlow.getInstance().getStreams().remove(stream);

        if (subscriber.getStream().equals(stream)) {
            subscriberView.removeView(subscriber.getView());
            subscriber = null;

            if (!OpenTokFlow.getInstance().getStreams().isEmpty()) {
                subscribeToStream((Stream) OpenTokFlow.getInstance().getStreams().get(0));
            }
        }
    }


    private void styleSubscriber(final Subscriber subscriber) {
        // Sizes the remote view to the full display in pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);

        // The view is removed before it is added, so a repeated first-frame event does not add a
        // view that already has a parent, which addView rejects.
        subscriberView.removeView(this.subscriber.getView());

        subscriberView.addView(this.subscriber.getView(), params);

        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
    }


    /**
     * Places the local preview as a 100 by 132 dp box in the bottom-right corner with 5 dp
     * margins, converted to pixels by UiUtils.dpToPx. It reads the field rather than the parameter
     * and returns early while the field is null.
     */
    private void addPublisherView(final Publisher publisher) {
        if (this.publisher == null) {
            Log.e("VideoCallActivity", "Publisher is NULL");
            return;
        }

        this.publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(this, 100), UiUtils.dpToPx(this, 132));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.bottomMargin = UiUtils.dpToPx(this, 5);
        params.rightMargin = UiUtils.dpToPx(this, 5);

        publisherView.addView(this.publisher.getView(), params);
    }


    private void startCallTimeout() {
        isRinging = true;

        // Counts 60 seconds in one-second ticks; onStart, onStop and onDestroy cancel it.
        callTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {

            }


            // If nothing cancelled the timer, the attempt ends: a toast, a CallAttemptEnded signal
            // with the call details, then finish.
            public void onFinish() {
                // no answer
                isRinging = false;
                showToast("Call not answered", Toast.LENGTH_LONG);

                OpenTokSessionManager.getInstance().sendSignal("CallAttemptEnded", OpenTokSessionManager.getInstance().getCallDetails());

                VideoCallActivity.this.finish();
            }
        };

        callTimer.start();
    }


    /**
     * Builds a missed-call notification whose tap opens LauncherActivity with the user's name and
     * profile id, in a new task with the activities above it cleared. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one pending intent, so each new missed call replaces the extras
     * of the previous one.
     */
    private void sendMissedCallNotification(final OpenTokUser user) {
        Log.i("VideoCallActivity", "sendMissedCallNotification: " + user.getProfileName());

        CharSequence text = getText(R.string.notification_missed_call) + " " + user.getProfileName();
        CharSequence contentTitle = getString(R.string.app_name);

        // On the push notifications' channel (Android 8 on posts nothing without a channel)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xpanded_channel_01");
        builder.setSmallIcon(R.drawable.icon_status_notify);

        Intent notifyIntent = new Intent(this, LauncherActivity.class);
        notifyIntent.putExtra("EXTRA_ACTIVITY", -1);
        notifyIntent.putExtra("USERNAME", user.getProfileName());
        notifyIntent.putExtra("EXTRAS_PROFILEID", user.getProfileId());
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);
        builder.setContentTitle(contentTitle);
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 the channel must exist before posting; creating it again with the same id
        // updates the existing one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new android.app.NotificationChannel("xpanded_channel_01", contentTitle, NotificationManager.IMPORTANCE_HIGH));
        }

        // The notification id defaults to uptime. When the profile id parses as an int, that is
        // used instead, so repeat misses from one user replace a single entry; for example, "4521"
        // gives id 4521. A null or non-numeric id keeps the uptime value, and a parse failure is
        // logged.
        int userId = (int) SystemClock.uptimeMillis();

        try {
            if(user.getProfileId() != null) {
                userId = Integer.parseInt(user.getProfileId());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        notificationManager.notify(userId, builder.getNotification());
    }


    private void onChatStarted() {
        Log.i("VideoCallActivity", "onChatStarted");

        // Records the start time and counts one more video chat in the rating model, saving it at
        // once so the count is kept even if the call ends abnormally.
        chatStartTime = System.currentTimeMillis();
        rateModel.addVideoChat();
        BaseActivity.saveRateVideoChatModel(this, rateModel);


        if (isCaller) {
            Long expiration = ApplicationModel.getInstance().getOpenTokHolderModel().getPrivateModel().getExpiresInSeconds();
            Log.i("VideoCallActivity", "expires in: " + expiration);


            // Only the caller runs an expiration countdown. A null or zero expiry from the private
            // model falls back to 1800 seconds.
            if (expiration == null || expiration == 0) {
                expiration = 60L * 30L; // default to 30 minutes
            }

            // count down the remaining call time
            expirationTimer = new CountDownTimer(expiration * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Example: 125,000 ms left gives 125 seconds, so seconds is 125 % 60 = 5 and
                    // minutes is 2. Minutes wrap at 60, so whole hours are not shown.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);

                    callingTimerText.setText(padTwoDigits(minutes) + ":" + padTwoDigits(seconds));

                    // The timer text becomes visible only on a tick that shows exactly one minute
                    // and zero seconds.
                    if (minutes == 1 && seconds == 0) {
                        // one minute left
                        callingTimerText.setVisibility(View.VISIBLE);
                    }
                }


                // When time runs out, the text reads 00:00 and the activity finishes, which
                // triggers the normal onDestroy teardown.
                public void onFinish() {
                    callingTimerText.setText("00:00");
                    finish();
                }
            };

            expirationTimer.start();
        }
    }


    @Override
    protected void onPositiveAction(final int which) {
        super.onPositiveAction(which);

        // Only dialog 32, the callee-away notice, closes the call screen; error dialogs with id 31
        // leave it open.
        if (which == 32) {
            finish();
        }
    }


    @Override
    protected void onNegativeAction(final int which) {
        super.onNegativeAction(which);

        // Dismissing the away notice closes the screen in the same way as confirming it.
        if (which == 32) {
            finish();
        }
    }


    @Override
    public void onDownloadProgress(String url, int totalBytesLoaded) {
    }

    @Override
    public void onFileCached(final String url) {
        Log.d("VideoCallActivity", "handleObjectCached: " + url);

        // The drawing is posted to the UI thread because the cache reports downloads through this
        // listener, and image views must be updated on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCachedImage(url);
            }
        });

    }


    @Override
    public void onFileError(final String url, final Exception error) {
    }

}
