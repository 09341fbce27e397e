/*
 * Lets the user choose which kinds of buzz content (video, audio, shouts, photos) the shared
 * BuzzModel filters on, one check box per kind. onCreate copies the model's four flags into the
 * boxes, styles the text, and wires up a done button and per-box analytics listeners. The model is
 * written only from the done handler, and only when the selection differs from the model and at
 * least one box is ticked. The caller learns the outcome through the activity result code.
 * Toggling the video, audio or shout box sends a tracking event at once, before anything is saved.
 */
package com.sellalin.playboytvchat.buzz;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.BuzzModel;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class BuzzFilterActivity extends BaseActivity
{
	/**
	 * Taken from the ApplicationModel singleton. Its four flags seed the boxes here and are
	 * written back only by the done handler.
	 */
	private BuzzModel			buzzModel;

	private CheckBox videoCheckBox;

	private CheckBox audioCheckBox;

	private CheckBox shoutCheckBox;
	
	private CheckBox photosCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("BuzzFilterActivity", "onCreate");
		// When relaunchIfDead returns true, onCreate stops before the layout is set, so none of
		// the view lookups below run.
		if (relaunchIfDead()) {
            return;
        }
		prepareWindow();
		setContentView(R.layout.buzz_filter);
		buzzModel = ApplicationModel.getInstance().getBuzzModel();
		
		videoCheckBox = (CheckBox) findViewById(R.id.buzz_filter_check_video);
		audioCheckBox = (CheckBox) findViewById(R.id.buzz_filter_check_audio);
		shoutCheckBox = (CheckBox) findViewById(R.id.buzz_filter_check_shout);
		photosCheckBox = (CheckBox) findViewById(R.id.buzz_filter_check_photos);

		// These setChecked calls run before any OnCheckedChangeListener is attached further down,
		// so loading the saved state sends no analytics events.
		videoCheckBox.setChecked(buzzModel.isFilterVideos());
		audioCheckBox.setChecked(buzzModel.isFilterAudio());
		shoutCheckBox.setChecked(buzzModel.isFilterShouts());
		photosCheckBox.setChecked(buzzModel.isFilterPhotos());
		
		UiUtils.setCheckBoxFont(this, videoCheckBox, Typeface.NORMAL);
		UiUtils.setCheckBoxFont(this, audioCheckBox, Typeface.NORMAL);
		UiUtils.setCheckBoxFont(this, shoutCheckBox, Typeface.NORMAL);
		UiUtils.setCheckBoxFont(this, photosCheckBox, Typeface.NORMAL);
		
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.buzz_filter_check_shout_txt), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.buzz_filter_check_audio_txt), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.buzz_filter_check_video_txt), Typeface.NORMAL);
		UiUtils.setTextViewFont(this, (TextView) findViewById(R.id.buzz_filter_check_photos_txt), Typeface.NORMAL);

		TextView buzzTitle = (TextView) findViewById(R.id.buzz_filter_title);
		// The title is uppercased at runtime from whatever text the layout supplies, and the done
		// label below gets the same treatment.
		buzzTitle.setText(buzzTitle.getText().toString().toUpperCase());
		UiUtils.setTextViewFont(this, buzzTitle, Typeface.BOLD);
		
		final Button doneBtn = (Button) findViewById(R.id.btn_done);
		doneBtn.setText(getString(R.string.done).toUpperCase());
		UiUtils.setButtonFont(this, doneBtn, Typeface.BOLD);
		doneBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// True only when every box matches its model flag. For example, a model with video
				// on and the rest off, left untouched by the user, gives true.
				boolean equals = (buzzModel.isFilterAudio() == audioCheckBox.isChecked()) && (buzzModel.isFilterShouts() == shoutCheckBox.isChecked())
						&& (buzzModel.isFilterVideos() == videoCheckBox.isChecked()) && (buzzModel.isFilterPhotos() == photosCheckBox.isChecked());
				
				if (equals)
				{
					// The unchanged check runs before the empty check. So a selection that matches
					// the model closes as cancelled and writes nothing, even when no box is
					// ticked.
					setResult(Activity.RESULT_CANCELED);
					finish();
					return;
				}
				
				// With no box ticked, the screen stays open with a toast and shaking boxes. The
				// model keeps the last accepted choice.
				if (!videoCheckBox.isChecked() && !audioCheckBox.isChecked() && !shoutCheckBox.isChecked() && !photosCheckBox.isChecked())
				{
					showToast(getString(R.string.buzz_filter_error),
							Toast.LENGTH_SHORT);
					shakeView(videoCheckBox);
					shakeView(audioCheckBox);
					shakeView(shoutCheckBox);
					shakeView(photosCheckBox);
				}
				else
				{
					// All four flags are overwritten from the boxes, not just the ones that
					// changed. One "filter_attempt" event follows the save.
					buzzModel.setFilterVideos(videoCheckBox.isChecked());
					buzzModel.setFilterAudio(audioCheckBox.isChecked());
					buzzModel.setFilterShouts(shoutCheckBox.isChecked());
					buzzModel.setFilterPhotos(photosCheckBox.isChecked());
					AnalyticsTracker.getInstance(getApplication(),
							BuzzFilterActivity.this).trackEvent(
									"Browse Profiles",
									"filter_content",
									"filter_attempt",
									0);

					// Only a changed selection with a box ticked returns RESULT_OK.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		// Each listener sends one event per toggle, labelled with the kind when ticked and "hide_"
		// plus the kind when cleared, always with value 0.
		videoCheckBox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				Log.d("BuzzFilterActivity", "onCheckedChanged:videos " + isChecked);
				// Ticking video sends "video". Clearing it sends "hide_video". This happens even
				// if the user later leaves without saving.
				if (isChecked)
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"video",
									0);
				}
				else
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"hide_video",
									0);
				}
			}
		});
		audioCheckBox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Same pattern as video, using the labels "audio" and "hide_audio".
				Log.d("BuzzFilterActivity", "onCheckedChanged:audio " + isChecked);
				if (isChecked)
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"audio",
									0);
				}
				else
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"hide_audio",
									0);
				}
			}
		});
		shoutCheckBox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Same pattern, using the plural labels "shouts" and "hide_shouts".
				Log.d("BuzzFilterActivity", "onCheckedChanged:shout " + isChecked);
				if (isChecked)
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"shouts",
									0);
				}
				else
				{
					AnalyticsTracker
					.getInstance(getApplication(),
							BuzzFilterActivity.this)
							.trackEvent(
									"Browse Profiles",
									"filter_content",
									"hide_shouts",
									0);
				}
			}
		});
	}
}
