/*
 * Shows the post-call rating screen. On creation it stores the current time as the model's
 * last-shown time, saves the model and wires the buttons. Each share button opens a share intent,
 * while skip replaces the share panel with the feedback panel through fade and slide animations.
 * Sharing or sending feedback marks the model as rated, saves it and finishes; close finishes
 * without changing the model.
 */
package com.sellalin.playboytvchat.video_chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.RateVideoChatModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

/**
 * Allows user to share or send feedback about a video chat.
 * @see BaseVideoCall
 * @see BaseActivity
 */
public class RateVideoChatActivity extends BaseVideoCall{
	//**********************************************************************************************
	//***** Private Variables
	//**********************************************************************************************
	private RateVideoChatModel rateModel;
	private LinearLayout shareLayout, feedbackLayout;
	private LinearLayout twitterButton, facebookButton, skipButton, sendFeedbackButton, closeButton;
	/**
	 * Length of the fades in showFeedbackForm in milliseconds. The slide animations use their own
	 * fixed 500 ms, so each slide ends 100 ms before its fade.
	 */
	private int animationDuration = 600;//How long the transition will take
	
	//**********************************************************************************************
	//***** Life Cycle Methods
	//**********************************************************************************************
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		prepareWindow();
		
		setContentView(R.layout.rate_video_chat);
		
		//load the rate model, mark it as shown and save
		rateModel = loadRateVideoChatModel(this);
		// Recorded before any button is pressed, so simply opening the screen counts as shown even
		// if the user closes it at once.
		rateModel.setLastShown(System.currentTimeMillis());
		saveRateVideoChatModel(this, rateModel);
		
		//initialize items
		twitterButton = (LinearLayout) findViewById(R.id.rate_video_btn_twitter);
		facebookButton = (LinearLayout) findViewById(R.id.rate_video_btn_facebook);
		skipButton = (LinearLayout) findViewById(R.id.rate_video_btn_skip);
		sendFeedbackButton = (LinearLayout) findViewById(R.id.rate_video_btn_send_feedback);
		closeButton = (LinearLayout) findViewById(R.id.rate_video_btn_close);	
		shareLayout = (LinearLayout) findViewById(R.id.rate_video_share_layout);
		feedbackLayout = (LinearLayout) findViewById(R.id.rate_video_feedback_layout);
		
		//share button listeners
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v){shareOnTwitter();}
		});	
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {shareOnFacebook();};
		});
		skipButton.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View view){showFeedbackForm();}
		});
		
		//feedback button listeners
		sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v){
				// Passes no share text, so the chooser gets an addressed text/plain intent with
				// the send_mail title.
				sendFeedbackEmailOrShare(getResources().getString(R.string.feedback_email_address), getString(R.string.feedback_email_title), null);
				
				//set the review as done
				rateModel.setHasRated(true);
				saveRateVideoChatModel(RateVideoChatActivity.this, rateModel);
				finish();
			}
		});		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v){finish();}
		});
	}
	
	//**********************************************************************************************
	//***** Private Methods
	//**********************************************************************************************
	/** Open twitter share screen */
	private void shareOnTwitter(){	
		startActivity(UiUtils.createTwitterShareIntent(this, getString(R.string.website_share_url)));
		// The model is marked rated as soon as the share screen is started, whether or not the
		// user completes the share.
		rateModel.setHasRated(true); 
		saveRateVideoChatModel(this, rateModel);
		finish();
	}
	
	/** Open Facebook share screen */
	private void shareOnFacebook(){
		// Passes an empty string where the other share button passes the site URL.
		startActivity(UiUtils.createFacebookShareIntent(this, ""));
		rateModel.setHasRated(true); 
		saveRateVideoChatModel(this, rateModel);
		finish();
	}
	
	/** Shows the feedback form and hides the share buttons */
	@SuppressLint("NewApi")
	private void showFeedbackForm(){
		// Made fully transparent before it becomes visible, so the fade-in starts from nothing
		// instead of first drawing at full opacity.
		feedbackLayout.setAlpha(0.0f);
		feedbackLayout.setVisibility(View.VISIBLE);
		feedbackLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);
		
		// The share panel is set to GONE only when its fade ends, so it stays laid out while it
		// fades and slides away.
		shareLayout.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				shareLayout.setVisibility(View.GONE);
			}
		});
		
		// These view animations run alongside the property fades: the share panel slides one
		// parent width to the left while the feedback panel slides in from one parent width to the
		// right.
		shareLayout.startAnimation(createSlideOutAnimation());
		feedbackLayout.startAnimation(onRegistered());
	}
	
	/** Send user share input via email or share intent */
	@SuppressWarnings("deprecation")
	private void sendFeedbackEmailOrShare(String emailAddress, String subject, String shareText){  
		Intent intent = new Intent(Intent.ACTION_SEND); 
		String intentTitle = "";
		
		//check if an email address was given
		if(emailAddress != null){
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress});     
			intentTitle = getResources().getString(R.string.send_mail);
		}
		
		//add subject
		if(subject != null){ 
			// The version string is appended to the subject after a space.
			intent.putExtra(Intent.EXTRA_SUBJECT, subject + " " + getResources().getString(R.string.version));	
		}
		
		//sharing message
		if(shareText != null){
			intent.setType("text/plain");	
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intentTitle = getResources().getString(R.string.share_by);
		}
		
		// ActivityNotFoundException is only printed, so the method returns quietly when nothing
		// can handle the intent.
		try{startActivity(Intent.createChooser(intent, intentTitle));} 
		catch(ActivityNotFoundException ex){ex.printStackTrace();}  
	}
	
	//**********************************************************************************************
	//***** Animation Methods
	//**********************************************************************************************
	private Animation onRegistered(){
		// Offsets are fractions of the parent: x moves from 1.0 (one parent width to the right) to
		// 0 while y stays 0, over 500 ms and speeding up.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		
		return slide;
	}
	
	private Animation createSlideOutAnimation() {
		// Mirror of onRegistered: x moves from 0 to -1.0 parent width, so the panel leaves to the
		// left.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		
		return slide;
	}
}
