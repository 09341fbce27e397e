/*
 * Shows a swipeable full-screen gallery of image paths taken from the launching intent, with a row
 * of dots that marks the current photo. onCreate reads the start index and the path list from the
 * intent extras. setupGallery then builds the dots, attaches the adapter and listeners, and jumps
 * to the start index. The position field is shared: the selection listener writes it and both dot
 * helpers read it, so the dots list must exist before any selection update runs. When the activity
 * is destroyed, the adapter is told to release its placeholder.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellalin.common.widget.SingleSwipeGallery;
import com.sellalin.playboytvchat.ui.PhotosLocalAdapter;
import com.sellalin.playboytvchat.user_managment.media.upload.BasePhotoView;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class PhotosLocalViewerActivity extends BasePhotoView {

	private SingleSwipeGallery gallery;
	private LinearLayout dotsLayout;
	private List<ImageView> dots;
	private PhotosLocalAdapter adapter;
	private List<String> photos;
	private int maxHeight, maxWidth;
	/**
	 * Index of the current photo. It starts at 0, can be replaced from the intent before the
	 * gallery exists, and afterwards follows the gallery's selection.
	 */
	private int position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareWindow();
		setContentView(R.layout.photos_full_screen);

		gallery = (SingleSwipeGallery) findViewById(R.id.photos_gallery);
		dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
		
		measureScreen();
		
		photos=new ArrayList<String>();
		gallery.setFadingEdgeLength(0);

		// -1 is the default when the extra is absent, so only a supplied index replaces the
		// initial 0.
		int selection = getIntent().getIntExtra("PHOTO_CHOOSER", -1);
		if (selection != -1) {
			this.position = selection;
		}
		// This replaces the empty list created above with the intent's list. setupGallery reads
		// its size right away, so the DATA extra has to be present.
		photos=getIntent().getStringArrayListExtra("DATA");
		setupGallery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PhotosFullScreenView", "onDestroy");
		// The adapter stays null until setupGallery has run, hence the check before releasing its
		// placeholder.
		if(adapter!=null){
			adapter.releasePlaceholder();
		}
	}

	private void measureScreen() {
		final float scale = getResources().getDisplayMetrics().density;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int h = dm.heightPixels;
		int w = dm.widthPixels;

		// Leaves a 50-pixel margin on each dimension; for example, a 1080x1920 display gives
		// maxWidth 1030 and maxHeight 1870.
		maxHeight = h - 50;
		maxWidth = w - 50;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always closes the viewer and consumes the key; every other key goes to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("PhotosFullScreenView", "onKeyBack");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setupGallery() {
		Log.d("PhotosFullScreenView",photos.size()+" photos");
		// Dots are built before the listener and setSelection below because updateSelectedDot
		// reads the dots list.
		buildDots(photos.size());
		adapter = new PhotosLocalAdapter(this,photos);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selected, int position, long index) {
				Log.d("PhotosFullScreenView","onItemSelected " + position);
				// Qualified with the outer class because the listener parameter of the same name
				// shadows the field.
				PhotosLocalViewerActivity.this.position = position;
				updateSelectedDot();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.d("PhotosFullScreenView", "photo position clicked " + position);
			}
		});
		// Applies the start index from the intent, then refreshes the dots directly so they match
		// position without relying on the listener.
		gallery.setSelection(position);
		updateSelectedDot();
	}
	
	private void buildDots(int n) {
		dots = new ArrayList<ImageView>();
		dotsLayout.removeAllViews();

		// With one photo or none the indicator is hidden and dots stays empty, so later dot
		// updates change nothing.
		if (n > 1) {
			dotsLayout.setVisibility(View.VISIBLE);

			final float scale = getResources().getDisplayMetrics().density;
			final int dotSize = UiUtils.multiplyRounded(scale, 10);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.rightMargin = UiUtils.multiplyRounded(scale, 4);

			for (int i = 0; i < n; i++) {
				ImageView dot = new ImageView(this);
				dot.setImageResource(R.drawable.dot_unselected);
				// Every dot shares this single LayoutParams instance, so changing it would resize
				// all of them.
				dot.setLayoutParams(params);
				dotsLayout.addView(dot);
				dots.add(dot);
			}

			// A start index past the end leaves every dot unselected instead of failing.
			if (position < dots.size()) {
				ImageView active = dots.get(position);
				active.setImageResource(R.drawable.dot_selected);
			}
		} else {
			dotsLayout.setVisibility(View.GONE);
		}
	}

	private void updateSelectedDot() {
		Log.d("PhotosFullScreenView", "setSelectedDot " + position);
		int len = dots.size();
		for (int i = 0; i < len; i++) {
			ImageView dot = dots.get(i);
			dot.setImageResource(R.drawable.dot_unselected);
		}

		// Every dot is reset first, then only the dot at position is highlighted; an index at or
		// past len, including any index when dots is empty, leaves all dots unselected.
		if (len > position) {
			ImageView dot = dots.get(position);
			dot.setImageResource(R.drawable.dot_selected);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
