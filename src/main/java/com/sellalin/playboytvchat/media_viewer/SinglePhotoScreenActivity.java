/*
 * Shows one photo full screen in a touch-zoomable view fitted to the screen. The photo is either
 * decoded from a local path or loaded by Glide from a remote address, and the progress indicator
 * is hidden once the photo is shown or the load fails. The DATA extra holds the path or address,
 * and the BOOLEAN extra selects the local branch. As a file-cache listener, its cached callback
 * reloads the bitmap for filePath on the UI thread.
 */
package com.sellalin.playboytvchat.media_viewer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.ui.ImageViewTouch;
import com.sellalin.playboytvchat.ui.ImageViewTouchBase;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class SinglePhotoScreenActivity extends BaseActivity implements FileObjectListener {

	private ImageViewTouch imageView;
	private boolean isLocal;
	private String filePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SinglePhotoScreen", "onCreate");
		// When relaunchIfDead reports true, setup stops before the layout is set, so imageView
		// stays null for this instance.
		if (relaunchIfDead()) {
			return;
		}
		prepareWindow();
		setContentView(R.layout.single_photo);
		imageView = (ImageViewTouch) findViewById(R.id.single_photo_item);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		filePath = getIntent().getStringExtra("DATA");
		// Defaults to false, so a missing flag takes the remote Glide branch.
		isLocal = getIntent().getBooleanExtra("BOOLEAN", false);
		if (isLocal) {
			imageView.setImageBitmap(ExternalStorageUtils.loadBitmapFromPath(filePath));
			// The local bitmap is decoded synchronously here, so the progress view can be hidden
			// immediately.
			hideView(R.id.single_photo_progress, true);
		} else {
			// Glide shows the placeholder while loading at immediate priority, and the listener
			// hides the progress view on both failure and success.
			Glide.with(this)
				.load(filePath)
				.apply(new RequestOptions()
					.placeholder(R.drawable.photo_placeholder)
					.priority(Priority.IMMEDIATE))
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						hideView(R.id.single_photo_progress, true);
						// Returning false lets Glide continue its normal handling of the target,
						// so the failure or the loaded image is still applied to the view.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						hideView(R.id.single_photo_progress, true);
						return false;
					}
				})
				.into(imageView);
		}
	}

	@Override
	public void onFileError(String url, Exception exception) {
		Log.e("SinglePhotoScreen", "handleFileObjectCacheError");
	}

	@Override
	public void onFileCached(String url) {
		// The view changes are posted to the UI thread because this callback touches views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
					imageView.setImageBitmap(FileObjectCache.getInstance().loadBitmap(filePath));
					hideView(R.id.single_photo_progress, true);
			}
		});
	}

	@Override
	public void onDownloadProgress(String url, int percentComplete) {
	}
}
