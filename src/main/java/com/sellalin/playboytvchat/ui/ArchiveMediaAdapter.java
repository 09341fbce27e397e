/*
 * Backs a list of archived media rows. Each row shows a title, a thumbnail and a play icon that is
 * hidden for selected items; in edit mode it also shows a delete icon that reports the row's
 * position to the listener. Thumbnails load one at a time: the constructor queues each item's
 * subtitle as a file path, and each background load caches its bitmap, refreshes the list and then
 * starts the next queued path. Until a path has a cached bitmap, its row shows the default image.
 * release() empties the cache and drops the default bitmap.
 */
package com.sellalin.playboytvchat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.model.ListItem;
import com.sellalin.playboytvchat.model.MediaCache;
import com.sellalin.playboytvchat.utils.ExternalStorageUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArchiveMediaAdapter extends BaseAdapter {

	private static final String TAG = "ArchiveMediaAdapter";

	private Activity activity;
	private Bitmap defaultBitmap;
	private boolean editMode;
	private List<ListItem> items;
	private HashMap<String, Long> lastModified;
	/**
	 * Thumbnails keyed by path; this is the map handed out by MediaCache, so bitmaps put there
	 * earlier show up at once.
	 */
	private HashMap<String, Bitmap> bitmapCache;
	private com.sellalin.playboytvchat.billing.ProgressListener deleteListener;
	private boolean fetchLocal;
	/**
	 * Paths still waiting for a thumbnail, in item order; the head is the one currently loading.
	 * It is built only in the constructor, so items added later are not queued.
	 */
	private List<String> mediaPaths;

	public ArchiveMediaAdapter(Activity activity, List<ListItem> items,
			boolean fetchLocal, com.sellalin.playboytvchat.billing.ProgressListener deleteListener) {
		super();
		this.activity = activity;
		this.items = items;
		this.fetchLocal = fetchLocal;
		this.deleteListener = deleteListener;
		bitmapCache = MediaCache.getInstance().getBitmaps();
		defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.default_profile);
		lastModified = new HashMap<String, Long>();
		initPaths();
	}

	private void initPaths() {
		mediaPaths = new ArrayList<String>();
		for (ListItem listItem : items) {
			mediaPaths.add(listItem.getSubtitle());
		}
		// With no items, no load starts.
		if (mediaPaths.size() > 0) {
			loadThumbnail(mediaPaths.get(0));
		}
	}

	/**
	 * Only the first matching entry is removed, which is normally index 0, the path just loaded;
	 * if the same path is listed twice, the later copy is loaded again.
	 */
	private void removePathAndLoadNext(String path) {
		for (int i = 0; i < mediaPaths.size(); i++) {
			if (mediaPaths.get(i).equals(path)) {
				mediaPaths.remove(i);
				break;
			}
		}
		if (mediaPaths.size() > 0) {
			loadThumbnail(mediaPaths.get(0));
		}
	}

	public List<ListItem> getItems() {
		return items;
	}

	/**
	 * @return the editMode
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * @param editMode
	 *            the editMode to set
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Rebinding every row shows or hides the delete icons.
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list from the current items on each call, independent of the load queue.
	 */
	public ArrayList<String> getPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (ListItem item : items) {
			paths.add(item.getSubtitle());
		}
		return paths;
	}

	/**
	 * Returns the cached thumbnail for the path, or the default bitmap if
	 * none has been loaded yet.
	 */
	private Bitmap getBitmap(String path) {
		Log.i(TAG, "getBitmap " + path);
		if (!bitmapCache.containsKey(path)) {
			return defaultBitmap;
		} else {
			return bitmapCache.get(path);
		}

	}

	public void release() {
		// Clears the shared cache too, so bitmaps are gone for any other holder of MediaCache's
		// map.
		MediaCache.getInstance().clearBitmaps();
		if (defaultBitmap != null)
			defaultBitmap.recycle();
		defaultBitmap = null;
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		RelativeLayout listItem;

		// Reuses a recycled row when one is given and inflates a new one otherwise.
		if (convertView == null) {
			listItem = (RelativeLayout) activity.getLayoutInflater().inflate(
					R.layout.archive_media_item, null);
		} else {
			listItem = (RelativeLayout) convertView;
		}

		final TextView title = (TextView) listItem
				.findViewById(R.id.archive_media_item_title);
		final ImageView pic = (ImageView) listItem
				.findViewById(R.id.archive_media_item_pic);
		final ImageView playIcon = (ImageView) listItem.findViewById(R.id.archive_media_item_play_icon);
		final ImageView deleteIcon = (ImageView) listItem.findViewById(R.id.archive_media_item_delete);

		// Rows past the end of items are returned without their content being set.
		if (items.size() > position) {
			ListItem item = items.get(position);
			title.setText(item.getTitle());
			if(item.isSelected()) {
				playIcon.setVisibility(View.GONE);
			}else{
				playIcon.setVisibility(View.VISIBLE);
			}
			if (editMode) {
				deleteIcon.setVisibility(View.VISIBLE);
				// The listener is set again on each bind, so a recycled row reports its current
				// position, not the one it was first made for.
				deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(deleteListener!=null) {
							deleteListener.onItemAction(R.id.archive_media_item_delete, position);
						}
					}
				});
			} else {
				deleteIcon.setVisibility(View.GONE);
			}
			// Shows the default image until the background load for this path has finished and
			// been cached.
			pic.setImageBitmap(getBitmap(item.getSubtitle()));
		}
		return listItem;
	}

	/*********** Download SD card Bitmap Method ***********/
	private void loadThumbnail(final String path) {

		Log.d(TAG, "downloadSDCardBitmap " + path);
		// Create Async task
		AsyncTask<Void, Integer, Bitmap> task = new AsyncTask<Void, Integer, Bitmap>() {

			@SuppressLint("NewApi")
			@Override
			protected Bitmap doInBackground(Void... param) {
				Bitmap bmp = null;
				// fetchLocal picks decoding the file as an image over taking a frame from a video.
				if (fetchLocal) {
					Log.i(TAG, "doInBackground " + path);
					bmp = ExternalStorageUtils.loadBitmapFromPath(path);
				} else {
					// Check Android version is at least Froyo (v 2.2) for
					// getting thumbnail
					if (Build.VERSION.SDK_INT > 7) {
						// Thumbnail
						bmp = ThumbnailUtils.createVideoThumbnail(path,
								MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
						// The video branch never returns null, so its result is always cached,
						// even when it is only the default image.
						if (bmp == null) {
							bmp = defaultBitmap;
						}
					} else {
						bmp = defaultBitmap;
					}
				}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// Runs on the UI thread. Only a non-null result is cached; it is cached before
				// notifyDataSetChanged, so the rebind finds it. Either way the queue advances, so
				// an undecodable file keeps the default image and the next one still loads.
				if (result != null) {
					bitmapCache.put(path, result);
					Log.e(TAG, "onPost " + path);
					notifyDataSetChanged();
				}
				// Advancing here, on the UI thread, keeps only one task running at a time.
				removePathAndLoadNext(path);

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		};
		// execute async
		task.execute(new Void[0]);

	}
}
