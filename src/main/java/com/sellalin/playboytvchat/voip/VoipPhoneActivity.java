/*
 * Runs a voice call screen: onCreate builds a VoipPresenter, hands it SIP credentials and the
 * phone number read from the VoipServiceModel singleton, and places the call at once, optionally
 * with an operator live code. The presenter reports progress through the CallStateListener
 * callbacks, and the ringing, answered and hang-up callbacks update the status text and the timer
 * on the UI thread. The mute and speaker buttons flip local flags and apply them to the
 * AudioManager, and each dialpad button sends its label as DTMF. The call is cancelled when the
 * screen pauses, is hung up or is destroyed. The finishing flag decides whether onPause still has
 * to call finish itself.
 */
package com.sellalin.playboytvchat.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.voip.VoipContract;
import com.sellalin.common.voip.VoipPresenter;
import com.sellalin.common.widget.CachedImageView;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

/**
 * Activity used for the Voip Phone View (i.e. Voice calls). The call itself is
 * handled by a VoipPresenter; this activity shows the call state and offers
 * hang up, mute, speaker and DTMF dialpad controls.
 */
public class VoipPhoneActivity extends BaseActivity implements FileObjectListener, VoipContract.CallStateListener {

    /**
     * Created in onCreate. It stays null when relaunchIfDead() returns true, which is why
     * onDestroy checks it before use.
     */
    private VoipContract.VoipView callController = null;
    private ImageView hangupButton = null;
    private ImageView muteButton = null;
    private ImageView speakerButton = null;
    /**
     * Ordered as the digits 0 to 9, then star and hash; setDialpadEnabled walks this array, and
     * the digit sent comes from each button's text, not from its index here.
     */
    private int[] dialButtonIds = new int[] {
            R.id.voip_phone_view_dial_0, R.id.voip_phone_view_dial_1, R.id.voip_phone_view_dial_2,
            R.id.voip_phone_view_dial_3, R.id.voip_phone_view_dial_4, R.id.voip_phone_view_dial_5,
            R.id.voip_phone_view_dial_6, R.id.voip_phone_view_dial_7, R.id.voip_phone_view_dial_8,
            R.id.voip_phone_view_dial_9, R.id.voip_phone_view_star, R.id.voip_phone_view_hash
    };
    private String username = null;
    private String password = null;
    private String phoneNumber = null;
    /**
     * Collects every DTMF digit of this call, appended by dtmfListener after the digit has been
     * sent to the presenter.
     */
    private StringBuffer dtmfBuffer = new StringBuffer();
    private Integer maxDigits = 10;
    private String photoUrl = null;

    private TextView statusText = null;
    private TextView durationText = null;
    /**
     * Whole seconds since the chronometer's base, recomputed on each tick; integer division drops
     * the fraction, so 1999 ms counts as 1.
     */
    private long elapsedSeconds;
    private Chronometer chronometer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VoipPhoneView", "onCreate()");
        super.onCreate(savedInstanceState);

        // When relaunchIfDead() reports true, setup stops here, leaving callController and every
        // view field null.
        if (relaunchIfDead()) {
            return;
        }

        prepareWindow();

        // we want to keep the screen on while we are making the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initalize layout
        setContentView(R.layout.voip_phone_view);

        // initialize VoipController
        callController = new VoipPresenter(this);
        // start() is called before setCredentials() and call(), and this method keeps that order.
        callController.start();

        // The hardware volume keys then adjust the voice call stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        hangupButton = (ImageView)findViewById(R.id.voip_phone_view_hangup_button);
        muteButton = (ImageView)findViewById(R.id.voip_phone_view_mute);
        speakerButton = (ImageView)findViewById(R.id.voip_phone_view_speaker);
        statusText = (TextView)findViewById(R.id.voip_phone_view_status);
        chronometer = (Chronometer) findViewById(R.id.voip_phone_chronometer);
        durationText = (TextView) findViewById(R.id.voip_phone_chronometer_text);

        // retrieve credentials and phone number from the voip service model
        username = VoipServiceModel.getInstance().getUsername();
        password = VoipServiceModel.getInstance().getPassword();
        phoneNumber = VoipServiceModel.getInstance().getPhoneNumber();
        // The SIP user name is the model's username with a "vu" prefix, e.g. 1234 is sent as
        // vu1234.
        callController.setCredentials("sip.voip-service.example", "vu" + username, password, phoneNumber);

        // Stays null unless the model holds a direct operator live code, so call() receives either
        // that code or null.
        String operatorLiveCode = null;
        if (VoipServiceModel.getInstance().hasDirectOperatorLiveCode()) {
            operatorLiveCode = VoipServiceModel.getInstance().getDirectOperatorLiveCode();
        }
        callController.call(operatorLiveCode);

        // The model's photo URL wins over the AVATAR_URL intent extra; if both are missing,
        // photoUrl stays null.
        if (VoipServiceModel.getInstance().hasPhotoUrl()) {
            photoUrl = VoipServiceModel.getInstance().getPhotoUrl();
        } else {
            photoUrl = getIntent().getStringExtra("AVATAR_URL");
        }

        // Must run after photoUrl is set, because setupClickListeners reads it to load or hide the
        // operator image.
        setupClickListeners();
        setHangupEnabled(true);
        setDialpadEnabled(true);
        AnalyticsTracker logger =
                AnalyticsTracker.getInstance(getApplication(), this);
        logger.trackView("voip_call");

    }

    /**
     * Disables the hang-up button, switches the speakerphone off, stops the timer and logs the
     * end_voip_call event.
     */
    @Override
    public void onRegistered() {
        setHangupEnabled(false);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        stopTimer();
        AnalyticsTracker logger =
                AnalyticsTracker.getInstance(getApplication(), this);
        logger.trackEvent("Make Calls",
                "end_voip_call",
                "from_voip_call", 0);

    }

    @Override
    public void onHangUp() {

        // The status text and timer are changed inside a Runnable posted with runOnUiThread, so
        // the update runs on the UI thread whichever thread calls onHangUp.
        runOnUiThread(new Runnable() {

            public void run() {
                String message = getString(R.string.voip_phone_view_connection_disconnected);
                stopTimer();
                statusText.setText(message);
            }

        });

    }

    @Override
    public void onRinging() {

        runOnUiThread(new Runnable() {

            public void run() {
                String message = getString(R.string.voip_phone_view_connection_connecting);
                statusText.setText(message);
            }

        });

    }

    @Override
    public void onAnswered() {

        runOnUiThread(new Runnable() {

            public void run() {
                String message = getString(R.string.voip_phone_view_connection_connected);
                // The chronometer is started only here, when the call is answered, so durationText
                // changes only from ticks after this point.
                startTimer();
                statusText.setText(message);
            }

        });

    }

    /**
     * Only logs an analytics event; the screen and the timer are left unchanged.
     */
    @Override
    public void onUnregistered() {
        AnalyticsTracker logger =
                AnalyticsTracker.getInstance(getApplication(), this);
        logger.trackEvent("Make Calls",
                "start_voip_call",
                "from_voip_call", 0);
    }

    private void startTimer() {
        // Each tick writes minutes and seconds into durationText, each passed through
        // padTwoDigits. For example, 125 s gives 2 and 5. Minutes are not capped at 60, so 3725 s
        // gives 62 and 5.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                elapsedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;

                String time = padTwoDigits((int) (elapsedSeconds / 60)) + ":"
                        + padTwoDigits((int) (elapsedSeconds % 60));
                durationText.setText(time);
            }
        });
        chronometer.start();
    }

    private void stopTimer() {
        // Stopping ends the ticks, so the last shown duration stays in durationText.
        chronometer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // callController is null when onCreate returned early, hence the check; the call is
        // cancelled before the presenter is disconnected.
        if (callController != null) {
            callController.cancel();
            callController.disconnect();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always cancels the call and ends the activity. callController is
        // null when relaunchIfDead() stopped onCreate.
        if (callController != null) {
            callController.cancel();
        }

        // finishing is true only after the hang-up button or the confirm dialog has called
        // finish(); any other pause, such as leaving the app, ends the screen here.
        if (!finishing) {
            Log.d("VoipPhoneView", "is not finishing - so we close it ourselves");
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("VoipPhoneView", "back button pressed");
            // With an active call the back key is consumed, and 200 ms later dialog 1 asks for
            // confirmation; its yes answer reaches onPositiveAction. Without an active call, the
            // default back handling runs.
            if (callController.isCallActive()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showDialog(1,
                                getString(R.string.app_name),
                                getString(R.string.voip_close_view_confirmation),
                                getString(R.string.yes),
                                getString(R.string.no));
                    }
                }, 200);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPositiveAction(int dialogId) {
        if (dialogId == 1) {
            // Setting finishing first keeps onPause, which runs as the activity closes, from
            // calling finish() a second time.
            finishing = true;
            finish();
        }
    }

    private boolean finishing = false;

    /**
     * The options menu items are added in onPrepareOptionsMenu.
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Prepare the options menu for the phone view: The menu is cleared and
     * the appropriate menu items for the current state of the phone view
     * are added.
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared each time so only one speaker item, id 9, exists; its label follows the
        // AudioManager's current speakerphone state, not the speakerOn flag.
        menu.clear();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean speakerEnabled = audioManager.isSpeakerphoneOn();
        if (speakerEnabled) {
            menu.add(0, 9, 0, getResources().getString(R.string.menu_speaker_off));
        } else {
            menu.add(0, 9, 0, getResources().getString(R.string.menu_speaker_on));
        }
        return true;
    }

    /**
     * Local toggle state for the two buttons, starting off; they are flipped on each click and
     * never read back from the AudioManager.
     */
    private boolean muted = false;
    private boolean speakerOn = false;

    /**
     * This method sets up the info, mute and speaker buttons and loads the
     * operator image.
     */
    private void setupClickListeners() {


        ImageView info = (ImageView)findViewById(R.id.header_info);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(2, getString(R.string.about), getString(R.string.voip_info), getString(R.string.ok), null);
                AnalyticsTracker logger =
                        AnalyticsTracker.getInstance(getApplication(), VoipPhoneActivity.this);
                logger.trackEvent("Make Calls",
                        "info_voip",
                        "from_voip_call", 0);
            }
        });

        // setup mute button
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                muted = !muted;
                // While muted the button shows icon_voip_unmute, otherwise icon_voip_mute.
                muteButton.setImageResource((muted)?R.drawable.icon_voip_unmute:R.drawable.icon_voip_mute);

                setMicrophoneMute2(muted);
            }
        });

        // initialize the speaker button
        speakerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                speakerOn = !speakerOn;
                speakerButton.setImageResource((speakerOn)?R.drawable.icon_voip_speaker_off:R.drawable.icon_voip_speaker);
                setSpeakerphone(speakerOn);
            }
        });

        CachedImageView operatorImage = (CachedImageView)findViewById(R.id.voip_phone_view_operator_image);
        if (photoUrl != null) {
            // This activity is passed as the FileObjectListener, so load results come back to
            // onFileCached and onFileError.
            operatorImage.loadImage(photoUrl, this);
        } else {
            operatorImage.setVisibility(View.GONE);
        }


    }

    /**
     * Disabling only turns off clicks, and a listener set earlier stays attached. The listener
     * cancels the call and marks finishing before finish(), so onPause does not finish again.
     */
    private void setHangupEnabled(boolean enabled) {
        hangupButton.setClickable(enabled);
        hangupButton.setEnabled(enabled);
        if (enabled) {
            hangupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    callController.cancel();
                    finishing = true;
                    finish();
                }
            });
        }
    }

    /**
     * Shared by all twelve dialpad buttons; the button's own text is the DTMF digit, sent to the
     * presenter before it is added to dtmfBuffer.
     */
    private View.OnClickListener dtmfListener = new View.OnClickListener() {

        public void onClick(View button) {
            String digit = ((Button)button).getText().toString();

            // send immediately
            callController.sendDtmf(digit);
            Log.d("VoipPhoneView", "send DTMF " + digit);

            // add to visible dtmf buffer
            dtmfBuffer.append(digit);
            refreshDtmfDisplay();
        }

    };

    private void refreshDtmfDisplay() {
    }

    private void setDialpadEnabled(boolean enabled) {
        // The shared listener is attached only when enabling; disabling leaves it in place but
        // makes the button unclickable.
        for (int i=0; i<dialButtonIds.length; i++) {
            Button button = (Button)findViewById(dialButtonIds[i]);
            if (enabled) {
                button.setOnClickListener(dtmfListener);
            }
            button.setClickable(enabled);
            button.setEnabled(enabled);

        }
    }

    /**
     * Applies the state to the system AudioManager, shows a short toast and logs a separate
     * analytics event for on and for off.
     */
    protected void setSpeakerphone(boolean on) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);

        Toast.makeText(VoipPhoneActivity.this, (on)?R.string.speaker_on:R.string.speaker_off, Toast.LENGTH_SHORT).show();

        if (on) {
            AnalyticsTracker logger =
                    AnalyticsTracker.getInstance(getApplication(), this);
            logger.trackEvent("Make Calls",
                    "voip_activate_speakerphone",
                    "from_voip_call", 0);
        } else {
            AnalyticsTracker logger =
                    AnalyticsTracker.getInstance(getApplication(), this);
            logger.trackEvent("Make Calls",
                    "voip_deactivate_speakerphone",
                    "from_voip_call", 0);
        }

    }

    /**
     * Mutes or unmutes the device microphone through AudioManager and shows a toast; only muting
     * is logged to analytics.
     */
    protected void setMicrophoneMute2(boolean on) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(on);
        Toast.makeText(VoipPhoneActivity.this, (on)?R.string.microphone_muted:R.string.microphone_on, Toast.LENGTH_SHORT).show();

        if (on) {
            AnalyticsTracker logger =
                    AnalyticsTracker.getInstance(getApplication(), this);
            logger.trackEvent("Make Calls",
                    "voip_mute",
                    "from_voip_call", 0);
        }

    }

    /**
     * Image cache callbacks from operatorImage.loadImage; the cached and error cases only log, and
     * progress is ignored.
     */
    @Override
    public void onFileCached(String uri) {
        Log.d("VoipPhoneView", "handleFileObjectCached() " + uri);
    }

    @Override
    public void onDownloadProgress(String uri, int progressPercent) {

    }

    @Override
    public void onFileError(String uri, Exception exception) {
        Log.e("VoipPhoneView", "handleFileObjectCacheError()", exception);
    }
}
