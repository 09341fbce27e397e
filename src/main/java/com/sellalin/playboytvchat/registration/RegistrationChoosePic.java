/*
 * Shows the registration step where a new user can add a profile photo or skip it, then moves on
 * to NavigationDrawerActivity. The thumbnail, take-photo and album buttons each start a child
 * activity with request code 14. onActivityResult opens the drawer and closes this screen only
 * when that request returns RESULT_OK. Skipping, by the button or the back key, goes through
 * skipPhotoUpload, which also opens the drawer but logs a skip event instead of a confirmed
 * upload.
 */
package com.sellalin.playboytvchat.registration;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.user_managment.media.camerakit.CameraKitActivity;
import com.sellalin.playboytvchat.user_managment.media.upload.CameraPhotoUpload;
import com.sellalin.playboytvchat.user_managment.media.upload.UploadPhotoView;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class RegistrationChoosePic extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView when relaunchIfDead() reports true, so none of the view
		// lookups below run in that case.
		if (relaunchIfDead()) {
			return;
		}
		prepareWindow();
		setContentView(R.layout.registration_choose_pic);


		// The thumb text is set bold and the skip text normal weight; both are looked up by id, so
		// the layout must contain these views.
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.thumb_text), Typeface.BOLD);
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.skip_text), Typeface.NORMAL);

		LinearLayout takePicBtn = (LinearLayout) findViewById(R.id.btn_take_photo);
		LinearLayout uploadAlbumBtn = (LinearLayout) findViewById(R.id.btn_upload_album);
		LinearLayout skipBtn = (LinearLayout) findViewById(R.id.btn_skip);

		ImageView thumb = (ImageView) findViewById(R.id.thumb);
		// Tapping the thumbnail opens CameraKitActivity with empty extras but the same request
		// code 14, so a RESULT_OK from it also completes this step.
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				openActivityForResult(CameraKitActivity.class, 14, extras);
			}
		});

		isLoggedIn();
		takePicBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle extras = new Bundle();
				// LAUNCHCAMERA is true here and false for the album button; apart from the target
				// activity, it is the only difference in the extras the two flows send.
				extras.putBoolean("LAUNCHCAMERA", true);
				extras.putBoolean("EXTRAS_REGISTRATION", true);
				extras.putString("EXTRA_ANALYTICS_ACTION", "update_photo");
				extras.putString("EXTRA_ANALYTICS_LABEL", "from_join");
				openActivityForResult(UploadPhotoView.class, 14, extras);
				// The analytics event is sent after the launch call. It is identical to the album
				// button's event, so analytics cannot tell the two paths apart.
				AnalyticsTracker.getInstance(getApplication(),RegistrationChoosePic.this).trackEvent("Create Account", "upload_photo", "from_join", 0);
			}
		});

		/**
		 * Pick pic from the album
		 */
		uploadAlbumBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle extras = new Bundle();
				extras.putBoolean("LAUNCHCAMERA", false);
				extras.putBoolean("EXTRAS_REGISTRATION", true);
				extras.putString("EXTRA_ANALYTICS_ACTION", "update_photo");
				extras.putString("EXTRA_ANALYTICS_LABEL", "from_join");
				openActivityForResult(CameraPhotoUpload.class, 14, extras);
				AnalyticsTracker.getInstance(getApplication(),RegistrationChoosePic.this).trackEvent("Create Account", "upload_photo", "from_join", 0);
			}
		});

		/**
		 * Move to the nav drawer activity if the user doesn't want to upload a pic.
		 */
		skipBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				skipPhotoUpload();
			}
		});

		AnalyticsTracker.getInstance(getApplication(),this).trackView("join_complete_profile");
	}

	/**
	 * Both screen-size branches open NavigationDrawerActivity with no extras. The method then
	 * finishes this activity, so Back from the drawer does not return here.
	 */
	private void skipPhotoUpload() {
		if (isLargeScreen(this)) {
			openActivity(NavigationDrawerActivity.class, null);

		} else {
			openActivity(NavigationDrawerActivity.class, null);
		}
		finish();
		AnalyticsTracker.getInstance(getApplication(),this).trackEvent("Create Account", "skip_photo_upload", "from_join", 0);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		android.util.Log.d("RegistrationChoosePic", "onActivityResult() requestCode " + requestCode + " resultCode " + resultCode);
        // Only request code 14 is handled. A cancelled or failed result leaves the user on this
        // screen to try again or skip.
        if (requestCode == 14)
        {
            if (resultCode == RESULT_OK)
            {
                if (isLargeScreen(this)) {
                    openActivity(NavigationDrawerActivity.class, null);

				} else {
                    openActivity(NavigationDrawerActivity.class, null);
				}
				AnalyticsTracker.getInstance(getApplication(),RegistrationChoosePic.this).trackEvent("Create Account", "upload_photo", "confirm_upload", 0);
                finish();
            }
        }
    }


	/**
	 * Back acts like the skip button, so leaving this screen opens the drawer instead of returning
	 * to the activity below it.
	 */
	@Override
	public void onBackPressed() {
		skipPhotoUpload();
	}

}
