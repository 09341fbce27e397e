/*
 * Shows one psychic operator's profile, passed in as a serialized model, with video, audio and
 * call buttons. onCreate decodes the on/off icons, looks up the network model, and rebuilds the
 * operator from the intent's bytes. It then queues the thumbnail download and calls onRegistered,
 * which fills the views and wires the buttons. The file cache reports the downloaded thumbnail
 * through onFileCached, which moves to the UI thread to draw it. The call button builds a callee
 * and a caller profile from the current login and hands both to the base activity's startNasCall.
 */
package com.sellalin.playboytvchat.psychics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.PhoneUtils;
import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNetworkModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.media_viewer.VideoPlaybackActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.PsychicOperatorModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.ByteArrayInputStream;

public class PsychicProfileView extends BaseActivity implements FileObjectListener {

    private SettingsModel settingsModel = null;
    private NasNetworkModel networkModel = null;
    private PsychicOperatorModel operatorModel = null;

    private ImageView photoProfileImage = null;
    private ImageView videoProfileImage = null;
    private ImageView audioProfileImage = null;

    /**
     * Decoded once in onCreate and reused as the on and off states of the media buttons, so they
     * must exist before onRegistered runs.
     */
    private Bitmap defaultPicBitmap = null;
    private Bitmap videoOffBitmap = null;
    private Bitmap videoOnBitmap = null;
    private Bitmap audioOffBitmap = null;
    private Bitmap audioOnBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d("PsychicProfileView", "onCreate()");
		super.onCreate(savedInstanceState);

        prepareWindow();
		setContentView(R.layout.psychic_profile_view);
		
		defaultPicBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
        videoOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_off);
        audioOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_off);
        videoOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_on);
        audioOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_on);

        // get the settings model
        settingsModel = BaseActivity.loadSettingsModel(this);

        // Set title text font
        TextView titleText = (TextView)findViewById(R.id.header_title);
        UiUtils.setTextViewFont(this, titleText, Typeface.BOLD);

        // get the network informations
        NasModel nasModel = ApplicationModel.getInstance().getNasModel();
        // networkModel is looked up only when the NAS model has countries; otherwise it stays
        // null.
        if (nasModel.hasNasCountries())
        {
            networkModel = nasModel.getNasNetworkModel(settingsModel.getNetworkCode());
        }

        // get the intent
        Bundle extras = getIntent().getExtras();
        // The extra must hold the serialized operator model; DocumentObject.read rebuilds it, and
        // the result is cast to PsychicOperatorModel.
        byte[] buffer = extras.getByteArray("OPERATOR_MODEL_KEY");
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
        	// read the psychic operator model
        	operatorModel = (PsychicOperatorModel) DocumentObject.read(stream);
		} catch (Exception e) {
			Log.e("PsychicProfileView", "onCreate(): error reading stream", e);
            // finish only schedules closing, so the rest of onCreate still runs with operatorModel
            // null and onRegistered takes its restartApp branch.
            finish();
		}
        
        // load the thumbnail
        if (operatorModel != null && operatorModel.getHasPicture() == true)
        {
            FileObjectCache.getInstance().enqueue(operatorModel.getOperatorThumbnailPath(), this, false);
        }

        // populate views
        onRegistered();

        // analytics
        AnalyticsTracker.getInstance(getApplication(), this).trackView("psychic_operator_profile");
	}

    private void onRegistered()
    {
        if (operatorModel != null)
        {

            TextView titleTextView = (TextView)findViewById(R.id.psychic_profile_view_title);
            titleTextView.setText(operatorModel.getProfileName());
            TextView shoutView = (TextView)findViewById(R.id.psychic_profile_view_shout);
            shoutView.setText(operatorModel.getOperatorShout());

            photoProfileImage = (ImageView)findViewById(R.id.psychic_profile_view_photo_profile_image);

            videoProfileImage = (ImageView)findViewById(R.id.psychic_profile_view_video_profile_image);
            audioProfileImage = (ImageView)findViewById(R.id.psychic_profile_view_audio_profile_image);

            // Click listeners are attached only when the media exists, so the off icons stay
            // inert.
            if (operatorModel.getHasVideo()) {
                videoProfileImage.setImageBitmap(videoOnBitmap);
                videoProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("PsychicProfileView", "Video Image Clicked");
                        playVideo();
                    }
                });
            } else {
                videoProfileImage.setImageBitmap(videoOffBitmap);
            }
            if (operatorModel.getHasAudio()) {
                audioProfileImage.setImageBitmap(audioOnBitmap);
                audioProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playAudio();
                    }
                });
            } else {
                audioProfileImage.setImageBitmap(audioOffBitmap);
            }

            TextView aboutView = (TextView)findViewById(R.id.psychic_profile_view_about);
            aboutView.setText(operatorModel.getAboutOperator());

            RelativeLayout callMeButton = (RelativeLayout)findViewById(R.id.psychic_profile_view_call_me_button);
            // The phone status may be null; only a value above zero gives the green button that
            // starts a call. Null or 0 gives the grey button, which shows a toast.
            if ((operatorModel.getOnlineStatusPsychicPhone() != null) && (operatorModel.getOnlineStatusPsychicPhone() > 0)) {
                // Psychic is available for phone calls
                callMeButton.setBackgroundResource(R.drawable.btn_green_selector);
                callMeButton.setOnClickListener(callButtonListener);
            } else {
                // Psychic not available for phone call
                callMeButton.setBackgroundResource(R.drawable.btn_light_grey_selector);
                callMeButton.setOnClickListener(unavailableListener);
            }

            // get current iso code
            String code = PhoneUtils.getCountryCode(this);
            code.substring(code.length() - 2, code.length());
            RelativeLayout textMeButton = (RelativeLayout) findViewById(R.id.psychic_profile_view_text_me_button);
            // The text-me button is hidden whether or not the operator offers texting.
            textMeButton.setVisibility(View.GONE);
        }
        else
        {
            // this is an invalid request
            restartApp();
        }


        // The banner is wired in both branches, including after restartApp.
        ImageView bannerView = (ImageView)findViewById(R.id.psychic_profile_bottom_banner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("market://details?id=com.sellalin.psychicslive.view");
            }
        });
    }

    /**
     * Called only from onFileCached on the UI thread; it loads the bitmap from the cache by the
     * same path that onCreate queued.
     */
    private void showProfilePicture()
    {
        if (operatorModel.getHasPicture())
        {
            Bitmap picBitmap = FileObjectCache.getInstance().loadBitmap(operatorModel.getOperatorThumbnailPath());
            photoProfileImage.setImageBitmap(picBitmap);
        }
        else
        {
            photoProfileImage.setImageBitmap(defaultPicBitmap);
        }
    }

    /**
     * Starts the call first, then records the analytics event for a call from the profile screen.
     */
    private View.OnClickListener callButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startNasCall(operatorModel);

            // analytics
            AnalyticsTracker.getInstance(getApplication(), PsychicProfileView.this).trackEvent("Make Calls", "call_psychic_operator", "from_psychic_operator_profile", 0);
        }
    };


    private View.OnClickListener unavailableListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Toast.makeText(PsychicProfileView.this, R.string.sorry_not_available, Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener buyPointsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openActivity(BuyPointsActivity.class, null);
        }
    };

    private View.OnClickListener buyPointsAltListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openActivity(BuyPointsActivity.class, null);
        }
    };

    /**
     * The strings are keys that callNasNumber looks up in the network model's numbers.
     */
    private View.OnClickListener mainNumberListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PsychicProfileView.this.callNasNumber("NAS_PSYCHIC_MAIN");
        }
    };

    private View.OnClickListener redeemNumberListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PsychicProfileView.this.callNasNumber("NAS_PSYCHIC_MAIN_REDEEM_ACCPIN");
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openActivity(LoginActivity.class, null);
        }
    };

    private View.OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private void playVideo()
    {
        Log.d("PsychicProfileView", "Play Video: " + operatorModel.getOperatorVideoPath());
        // The video path is passed to VideoPlaybackActivity as the VIDEO_URL extra.
        Intent intent = new Intent(this, VideoPlaybackActivity.class);
        Bundle args = new Bundle();
        args.putString("VIDEO_URL", operatorModel.getOperatorVideoPath());
        intent.putExtras(args);
        startActivity(intent);

        // analytics
        AnalyticsTracker.getInstance(getApplication(), PsychicProfileView.this).trackEvent("Browse Profiles", "play_video", "psychic_operator", 0);

    }

    private void playAudio()
    {
        Log.d("PsychicProfileView", "Play Audio: " + operatorModel.getOperatorAudioPath());
        // The audio path becomes the data of an ACTION_VIEW intent, so any app that handles that
        // URI plays it; with no such app, startActivity throws ActivityNotFoundException.
        Uri audioUri = Uri.parse(operatorModel.getOperatorAudioPath());
        Intent intent = new Intent(Intent.ACTION_VIEW, audioUri);
        startActivity(intent);

        // analytics
        AnalyticsTracker.getInstance(getApplication(), PsychicProfileView.this).trackEvent("Browse Profiles", "play_audio", "psychic_operator", 0);

    }

    @Override
    public void onPurchasePoints() {
        openActivity(BuyPointsActivity.class, null);
        // Closes the profile after opening the points purchase, so going back does not return
        // here.
        finish();
    }

    @Override
    public void onJoinLogin() {
        // Login is opened for a result under request code 4.
        openActivityForResult(LoginActivity.class, 4, null);
    }

    private void callNasNumber(String key)
    {
        // A missing number or an empty dial string both show the same not-available toast; only a
        // non-empty dial string is dialled.
        NasNumberModel nasNumberModel = networkModel.getNumberByName(key);
        if (nasNumberModel != null)
        {
            if (nasNumberModel.getDial() != null && nasNumberModel.getDial().length() != 0)
            {
                boolean isPhoneApp = isPhoneApp(this);
                dialNumber(nasNumberModel.getDial(), isPhoneApp);
            }
            else
            {
                Toast.makeText(this, R.string.call_operator_not_available, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.call_operator_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public void startNasCall(PsychicOperatorModel _operatorModel){
        // The live code is turned into a string by concatenating it with an empty string, and the
        // thumbnail path goes in beside the name.
        NasUserModel nasUserModel = new NasUserModel(_operatorModel.getProfileName(),
                ""+_operatorModel.getmOperatorLiveCode(),
                _operatorModel.getOperatorThumbnailPath(),
                false,
                true);
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        UserModel userModel = loginModel.getUserModel();

        NasUserProfileModel nasUserProfileModel = new NasUserProfileModel();
        nasUserProfileModel.setLoggedIn(loginModel.isLoggedIn());

        // Account details are filled in only for a logged-in user with a user model; otherwise the
        // profile carries just the logged-in flag.
        if(userModel != null && nasUserProfileModel.isLoggedIn()){
            int accountId = 0, accountPin = 0;
            try {
                // A non-numeric or null id throws NumberFormatException, which is caught, so "abc"
                // leaves accountId at 0; the pin works the same way.
                accountId = Integer.parseInt(userModel.getAccountId());
            }catch (Exception exc) {
                // keep 0 when the account id is not a number
            }
            try {
                accountPin = Integer.parseInt(userModel.getAccountPin());
            }catch (Exception exc) {
                // keep 0 when the account pin is not a number
            }
            nasUserProfileModel.setAccountId(accountId);
            nasUserProfileModel.setAccountPin(accountPin);
            nasUserProfileModel.setMobileNumber(userModel.getMobile());
            nasUserProfileModel.setHasEnoughPoints(userModel.hasWalletPoints());
        }

        // The phone-app mode needs both the app check and telephony hardware, so a phone app on a
        // device without telephony passes false.
        boolean isPhoneApp =isPhoneApp(this) && PhoneUtils.hasTelephony(this);

        startNasCall(ApplicationModel.getInstance().getNasModel(),nasUserModel
                ,nasUserProfileModel
                ,null
                ,isPhoneApp
                ,false);
    }

    @Override
    public void onFileCached(String path) {
        Log.d("PsychicProfileView", "handleFileObjectCached() " + path);
        // The cache callback's thread is not assumed; the ImageView must be changed on the UI
        // thread, and runOnUiThread runs the task at once when already on it.
        runOnUiThread(new Runnable() {
            public void run() {
                showProfilePicture();
            }
        });

    }

    @Override
    public void onDownloadProgress(String url, int percent) {
    }

    /**
     * Download errors are ignored, so the photo view keeps what it already shows.
     */
    @Override
    public void onFileError(String url, Exception error) {
    }


}
