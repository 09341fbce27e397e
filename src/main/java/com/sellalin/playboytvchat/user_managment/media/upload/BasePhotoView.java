/*
 * Activity base for getting a photo to the server. processAndUpload shrinks the file on a worker
 * thread with compressPhoto, then the handler calls uploadPhoto on the main thread, which picks a
 * ResponseTransaction or XmlHttpTransaction by screen size. On result 1 both branches evict the
 * cached small profile photo, mark the login model dirty, log an analytics event and finish with
 * RESULT_OK. Callers set privatePhoto and an optional progress listener before uploading. The
 * remaining helpers decode, crop, scale and copy images for subclasses, sharing one decode buffer.
 */
package com.sellalin.playboytvchat.user_managment.media.upload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.http.UploadProgressListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.WifiUtils;
import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class BasePhotoView extends BaseActivity {

	/**
	 * Progress listener, attached to either transaction only when non-null.
	 */
	private UploadProgressListener uploader;
	/**
	 * Only the large-screen branch reads it, to choose the private photos endpoint.
	 */
	private boolean privatePhoto;
	private String photoPath;
	/**
	 * 16 KB scratch buffer created on first use and reused as inTempStorage for every
	 * loadBitmapSized decode.
	 */
	protected byte[] tempStorage = null;
	/**
	 * Unit for compressPhoto's size thresholds, which are multiples of it.
	 */
	public static long MAX_PHOTO_BYTES = 1048576; // 1MB

	public void setPrivatePhoto(boolean privatePhoto) {
		this.privatePhoto = privatePhoto;
	}

	public void setUploader(UploadProgressListener uploader){
		this.uploader = uploader;
	}

	protected Bitmap loadBitmapSized(String path, int width, int height, boolean original){
		Log.d("BasePhotoView", "loadBitmapSized(): " + path);

        if(tempStorage == null){
        	tempStorage = new byte[16 * 1024];
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = tempStorage;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the loop
        // below can pick a sample size first.
        options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);

		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;

		Log.d("BasePhotoView", "loadBitmapSized() original: " + photoWidth + " x " + photoHeight);

		// Counts right shifts while both halved sides still exceed the target, then steps back
		// one. Example: 4000 x 3000 toward 500 x 500 gives 2000/1500 and 1000/750, both larger;
		// 500/375 then stops the loop at 3, so the count becomes 2.
		int inSampleSize = 0;
		do {
			inSampleSize ++;
		} while (photoHeight >> inSampleSize > height && photoWidth >> inSampleSize > width);

		Bitmap bitmap = null;
		inSampleSize--;

		// A positive count means the photo is more than twice the target on both sides.
		if(inSampleSize > 0){
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			options.outWidth = photoWidth >> inSampleSize;
			options.outHeight = photoHeight >> inSampleSize;

			// Odd counts are raised to the next even value, for example 3 becomes 4, and the
			// result is then kept at 2 or more.
			if(options.inSampleSize % 2 != 0){
				options.inSampleSize++;
			}

			if(options.inSampleSize < 2) {
				options.inSampleSize = 2;
			}

			// Below API 23 the sample size is forced to 4, whatever the count.
			if(Build.VERSION.SDK_INT < 23) {
				options.inSampleSize = 4;
			}

			Log.e("BasePhotoView", "bitmap options " + options.inSampleSize);
			bitmap = BitmapFactory.decodeFile(path, options);

		} else {
			options.inJustDecodeBounds = false;
			if (Build.VERSION.SDK_INT <= 21){
				Log.e("BasePhotoView", "Using bitmap options 6");
				options.inSampleSize = 6;
			} else if(Build.VERSION.SDK_INT < 23) {
				Log.e("BasePhotoView", "Using bitmap options 4");
				options.inSampleSize = 4;
			} else {
				options.inSampleSize = 2;
			}
			bitmap = BitmapFactory.decodeFile(path, options);
		}

		// With original true the sampled bitmap is returned uncropped; otherwise it is cropped and
		// scaled to exactly width x height.
		if(original){
			return bitmap;
		}

		return resizeBitmap2(bitmap, width, height);
	}

	/**
	 * Center-crops to a square on the shorter side, then scales that square by separate factors to
	 * width x height. Example: 800 x 600 to 200 x 200 takes the 600 x 600 square starting at x 100
	 * and scales it by 1/3.
	 */
	protected Bitmap resizeBitmap2(Bitmap bitmap, int width, int height) {
		Log.d("BasePhotoView", "resizeBitmap() " + width + " " + height);

		// A null decode from loadBitmapSized passes straight through as null.
		if(bitmap == null){
			Log.d("BasePhotoView", "resizeBitmap() null");
			return null;
		}

		int original_width = bitmap.getWidth();
		int original_height = bitmap.getHeight();

		Log.d("BasePhotoView", "resizeBitmap() original " + original_width + " x " + original_height);

		int startWidth = 0;
		int startHeight = 0;

		// Skips half the excess of the longer side, which centers the crop; a square input gives
		// offsets of 0.
		if(original_width > original_height){
			startWidth = (original_width - original_height) >> 1;
			original_width = original_height;
		} else {
			startHeight = (original_height - original_width) >> 1;
			original_height = original_width;
		}

		float scaleWidth = (float) width / original_width;
		float scaleHeight = (float) height / original_height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resized = Bitmap.createBitmap(bitmap, startWidth, startHeight, original_width, original_height, matrix, true);

		return resized;
	}

	/**
	 * The path is stored before the thread starts so the handler can read it once compression is
	 * done; compression works in place, so the same path is uploaded.
	 */
	protected void processAndUpload(final String path) {
		this.photoPath = path;
		Thread saveFileThread = new Thread()
		{
			@Override
			public void run()
			{
				compressPhoto(path);
				// The empty message hands control back to the main thread, where uploadPhoto
				// starts the transaction.
				handler.sendEmptyMessage(0);
			}
		};
		saveFileThread.start();
	}

	/**
	 * Created with the no-argument Handler constructor during activity construction, so it is
	 * bound to the main thread's looper.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			uploadPhoto(photoPath);
		}
	};

	/**
	 * Large screens post to a gallery endpoint through ResponseTransaction. Other screens post to
	 * "mypage/edit/photo" through XmlHttpTransaction, with a progress message and an error dialog.
	 */
	protected void uploadPhoto(final String filename){
		Log.d("BasePhotoView", "uploadPhoto() " + filename);
		if(BaseActivity.isLargeScreen(this)) {
			String photosPath = "edit_profile/gallery/add";

			if (privatePhoto) {
				photosPath = "mypage/private/photos/add";
			}

			File file = new File(filename);
			ResponseTransaction responseTransaction = new ResponseTransaction(BasePhotoView.this){
				@Override
				protected void notifySuccess(int result) {
					// Other results leave the activity open, with no further handling here.
					if (result == 1) {
						Log.d("BasePhotoView", "photo upload success");

						LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
						// Removes the cached copy of the current small profile photo so it is
						// fetched again; its key is the photos path joined to the file name with
						// "/".
						String path = loginModel.getPhotosPath() + "/" + loginModel.getUserModel().getPhotos().getSmall();
						FileObjectCache.getInstance().removeCached(path);
						loginModel.setDirty(true);

						AnalyticsTracker
								.getInstance(BasePhotoView.this.getApplication(), BasePhotoView.this)
								.trackEvent(
										"Upload Photos",
										"upload_photo",
										"successful", 0);

						// Reports RESULT_OK to the activity that started this one, then closes it.
						BasePhotoView.this.setResult(Activity.RESULT_OK);
						BasePhotoView.this.finish();
					}
				}

				@Override
				protected void notifyError(Exception ex) {
					super.notifyError(ex);
				}
			};

			try {
				responseTransaction.setBaseUrl(photosPath)
						.setUploadData(new FileInputStream(file), "photo", "filename.jpg", "image/jpeg");

				if (uploader != null) {
					responseTransaction.setUploadProgressListener(uploader);
				}

				responseTransaction.start();
			} catch (Exception e) {
				// A file that can't be opened is only logged; the activity stays open and shows no
				// message.
				Log.d("BasePhotoView", "uploadPhoto", e);
			}
		} else {
			File file = new File(filename);
			XmlHttpTransaction xmlHttpTransaction = new XmlHttpTransaction(BasePhotoView.this, false){

				@Override
				protected void notifySuccess(int result) {
					Log.d("FlirtXmlHttpTransaction", "photo upload complete "+result);
					if(result == 1) {
						Log.d("FlirtXmlHttpTransaction", "photo upload success");

						LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
						String path = loginModel.getPhotosPath() + "/" + loginModel.getUserModel().getPhotos().getSmall();
						FileObjectCache.getInstance().removeCached(path);
						loginModel.setDirty(true);

						AnalyticsTracker
								.getInstance(BasePhotoView.this.getApplication(), BasePhotoView.this)
								.trackEvent(
										"Upload Photos",
										"upload_photo",
										"successful", 0);

						BasePhotoView.this.setResult(Activity.RESULT_OK);
						BasePhotoView.this.finish();
					} else {
						Log.d("FlirtXmlHttpTransaction", "photo upload failed!");
						// The toast goes through runOnUiThread so it is shown on the UI thread,
						// whichever thread runs notifySuccess.
						BasePhotoView.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BasePhotoView.this, errorMessage, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};

			try {
				// performPostTransaction comes before the URL and upload settings, the same order
				// as in PhotoUploader.uploadPrivatePhoto.
				xmlHttpTransaction.performPostTransaction();
				xmlHttpTransaction.withPrefixedUrl("mypage/edit/photo").setProgressMessage(R.string.uploading_photo).setErrorDialog(R.string.error_uploading_photo).setUploadData(new FileInputStream(file), "photo", "filename.jpg", "image/jpeg");

				if (uploader != null) {
					xmlHttpTransaction.setUploadProgressListener(uploader);
				}

				xmlHttpTransaction.start();
			} catch (FileNotFoundException e) {
				Log.d("BasePhotoView", "uploadPhoto", e);
			}
		}
	}

	/**
	 * Fits the bitmap within the screen while keeping its aspect ratio. A too-wide image is first
	 * narrowed to screenWidth, then a too-tall result is shortened to screenHeight, with the width
	 * recomputed from the original. Example: 2000 x 4000 on 1080 x 1920 becomes 1080 x 2160, then
	 * 960 x 1920.
	 */
	public static Bitmap scaleToScreen(Bitmap originalImage, int screenWidth, int screenHeight) {
		int bitmapWidth = originalImage.getWidth();
		int bitmapHeight = originalImage.getHeight();

		Log.d("BasePhotoView", "bitmap width "+bitmapWidth+" height "+bitmapHeight+" -- "+screenWidth+" x "+screenHeight);

		boolean modified = false;

		if(bitmapWidth > screenWidth){
			Log.d("BasePhotoView", "Bitmap width > screen " + bitmapWidth);
			int decreaseWidth = (bitmapWidth - screenWidth);
			bitmapWidth = bitmapWidth - decreaseWidth;
			float ratio = (float)bitmapWidth/(float)originalImage.getWidth();
			bitmapHeight = (int) (ratio * (float)originalImage.getHeight());
			modified = true;
		}

		if(bitmapHeight > screenHeight){
			Log.d("BasePhotoView", "Bitmap height > screen " + bitmapHeight);
			int decreaseHeight = (bitmapHeight - screenHeight);
			bitmapHeight = bitmapHeight - decreaseHeight;
			float ratio = (float)bitmapHeight/(float)originalImage.getHeight();
			bitmapWidth = (int) (ratio * (float)originalImage.getWidth());
			modified = true;
		}

		Log.d("BasePhotoView", "after modify "+bitmapWidth+" x "+bitmapHeight);

		// A bitmap that already fits comes back as the same object. A dimension rounded down to 0
		// by the int casts also keeps the original, since a zero-size scaled bitmap can't be
		// created.
		if(modified == true && bitmapWidth != 0 && bitmapHeight != 0)
			return scaleBitmap(originalImage, bitmapWidth, bitmapHeight);
		else
			return originalImage;
	}

	public static Bitmap scaleBitmap(Bitmap originalImage, int newWidth, int newHeight){
		return Bitmap.createScaledBitmap(originalImage, newWidth, newHeight, true);
	}

	/**
	 * Overwrites the file with a subsampled JPEG when it is large, sampling more coarsely on a
	 * slow connection. Example: a 3 MB file (3145728 bytes) on a slow connection exceeds 2.8 x
	 * 1048576 but not 5.6 x 1048576, so it is decoded at sample size 4. On a fast connection the
	 * same file is under 4 MB and stays unchanged.
	 */
	public void compressPhoto(String filename){
		File file = new File(filename);
		long originalSize = file.length();
		Log.d("BasePhotoView", "photo size " + originalSize);
		if (!WifiUtils.isWifiConnectionFast(this)) {
			if(originalSize > 5.6*MAX_PHOTO_BYTES) {
				compressToFile(file, 6);
			} else if(originalSize > 2.8*MAX_PHOTO_BYTES) {
				compressToFile(file, 4);
			}else if(originalSize > 1.2*MAX_PHOTO_BYTES) {
				compressToFile(file, 2);
			}
		}else{
			Log.d("BasePhotoView", "reduce size from: " + originalSize);
			if (originalSize > 5.6*MAX_PHOTO_BYTES) {
				compressToFile(file, 4);
			}else if (originalSize > 4*MAX_PHOTO_BYTES) {
				compressToFile(file, 2);
			}
		}
		Log.d("BasePhotoView", "size after: " + new File(filename).length());
	}

	/**
	 * Decodes the whole file at the given sample size and writes it back over the same file as a
	 * JPEG at quality 80. The input stream is closed before the output stream opens, because
	 * opening the output truncates that same file. A failed decode returns early and leaves the
	 * file as it was, and exceptions are printed and swallowed, so callers see no failure.
	 */
	private void compressToFile(File file, int scale) {
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
			FileInputStream fIn = new FileInputStream(file);
			Bitmap out;
			try {
				out = BitmapFactory.decodeStream(fIn, null, options);
			} finally {
				fIn.close();
			}
			if (out == null) {
				return;
			}
			Log.d("BasePhotoView", "bitmap created");
			FileOutputStream fOut = new FileOutputStream(file);
			try {
				out.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
			if (out != null) {
                out.recycle();
            }
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies src to dst in one channel transfer of src's full size, but only when the external
	 * storage root is writable and src exists. Returns true only when the transfer ran without an
	 * exception; otherwise it returns false and discards the exception.
	 */
	public boolean copyFile(File src, File dst) {
		boolean success = false;
		try {
			// Create channel on the source
			if (Environment.getExternalStorageDirectory().canWrite() && src.exists()) {
				FileChannel srcChannel = new FileInputStream(src).getChannel();
				try {
					FileChannel dstChannel = new FileOutputStream(dst).getChannel();
					try {
						dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
					} finally {
						dstChannel.close();
					}
				} finally {
					srcChannel.close();
				}
				success =  true;
			}
		} catch(Exception e){
		}
		return success;
	}

	/**
	 * Request code 100 marks the result of the image picker; a failure to launch is only logged.
	 */
	protected void showGallery() {
		Log.d("BasePhotoView", "showGallery");
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 100);
		} catch (Exception E) {
			Log.e("BasePhotoView", "Error launching the gallery");
			E.printStackTrace();
		}
	}

}
