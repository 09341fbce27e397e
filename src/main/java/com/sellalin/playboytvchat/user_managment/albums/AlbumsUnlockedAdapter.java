/*
 * Feeds a grid with one cell per user, showing the profile name, a circular thumbnail and a line
 * counting private photos and videos. A list of thumbnail URLs is built from the user list and
 * kept index-aligned with it, with an empty string where no large photo or path exists. Each cell
 * asks loadThumbnail, which returns a bitmap already in memory, reads it from FileObjectCache's
 * disk cache into the map, or queues a download and returns the placeholder. When a file arrives,
 * onFileCached posts notifyDataSetChanged to the UI thread so the cells ask again. recycleBitmaps
 * frees every held bitmap, including the placeholder.
 */
package com.sellalin.playboytvchat.user_managment.albums;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This is the Adapter class, used by the GridView
 */
public class AlbumsUnlockedAdapter extends BaseAdapter implements FileObjectListener {

	private Activity activity;
	private List<UserModel> users;
	/**
	 * Keyed by thumbnail URL; bitmaps stay here until recycleBitmaps recycles and clears them.
	 */
	private HashMap<String,Bitmap> bitmapCache;
	private Bitmap placeholderBitmap;
	/**
	 * Same index as users, because getView reads it by position; it has to be rebuilt whenever
	 * users is replaced, which setUsers does.
	 */
	private List<String> thumbnailUrls;
	private String photosPath;
	
	/**
	 * Constructor
	 */
	public AlbumsUnlockedAdapter( Activity a,List<UserModel> l,String p) {
		activity = a;
		users = l;
		photosPath = p;
		bitmapCache = new HashMap<String, Bitmap>();
		placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_unisex);
		// With an empty list, thumbnailUrls stays null; getView's size check means it is never
		// read in that case.
		if( users.size() > 0) {
			buildThumbnailUrls();
		}
	}


	public List<UserModel> getUsers() {
		return users;
	}


	public void setUsers(List<UserModel> users) {
		this.users = users;
		buildThumbnailUrls();
		notifyDataSetChanged();
	}

	
	private void buildThumbnailUrls() {
		thumbnailUrls = new ArrayList<String>();
		for (UserModel user : users) {
			// When either check fails the entry is "" rather than skipped, so there is still one
			// entry per user and positions stay aligned.
			if( user.getLargePhoto(photosPath) != null && photosPath != null) {
				thumbnailUrls.add(photosPath+"/"+user.getPhotos().getLarge());
			}
			else {
				thumbnailUrls.add("");
			}
		}
	}
	
	/**
	 * A URL is resolved in up to three steps. For example, on the first call for a file that is
	 * not on disk, the URL is enqueued with this adapter as listener and the placeholder is
	 * returned. After onFileCached refreshes the grid, isCached is true, so the bitmap is decoded
	 * into the map. Later calls are served from the map.
	 */
	private Bitmap loadThumbnail( String url) {
		if( bitmapCache.containsKey(url) ) {
			return bitmapCache.get(url);
		}
		else {
			if( FileObjectCache.getInstance().isCached(url)) {
				Log.d("AlbumsUnlockedAdapter", "url is cached but not loaded on memory");
				bitmapCache.put(url,FileObjectCache.getInstance().loadBitmap(url));
				return bitmapCache.get(url);
			}
			else if( !FileObjectCache.getInstance().isQueued(url)) {
				Log.e("AlbumsUnlockedAdapter", "url added to the queue: "+url);
				FileObjectCache.getInstance().enqueue(url, this, true, 60*60*1000L);
			}
			return placeholderBitmap;
		}
	}
	
	public void recycleBitmaps() {
		if( bitmapCache != null && bitmapCache.size() > 0) {
			for (String url : bitmapCache.keySet()) {
				Bitmap b = bitmapCache.get(url);
				if( b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			bitmapCache.clear();
		}
		if( placeholderBitmap != null) {
			placeholderBitmap.recycle();
		}
	}
	
	/**
	 * Get size
	 */
	@Override
	public int getCount() {
		if( users != null) {
			return users.size();
		}
		return 0;
	}

	/**
	 * Get item
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Get ID
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Get view
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LinearLayout content = null;
		if( view == null) {
			content = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.album_grid_row, null);
		}
		else {
			content = (LinearLayout)view;
		}
		TextView profileName = (TextView)content.findViewById(R.id.album_grid_profilename);
		TextView profilePhotos = (TextView)content.findViewById(R.id.album_grid_profile_photos);
		CircleImageView thumbnail = (CircleImageView)content.findViewById(R.id.album_grid_image);
		// A position past the list leaves the recycled cell's old contents in place.
		if( users.size() > position) {
			UserModel p = users.get(position);
			profileName.setText(p.getProfileName());
			thumbnail.setImageBitmap(loadThumbnail(thumbnailUrls.get(position)));
			String albumText = "";
			int npics = p.getPrivatePhotosCount();
			int nvids = p.getPrivateVideosCount();
			// Worked cases: 3 photos and 1 video give "3 photos / 1 video". 0 photos and 2 videos
			// give "2 videos" with no separator. Both zero leave the text empty.
			if( npics > 0) {
				if( npics > 1) {
					albumText = npics+" "+activity.getString(R.string.photos).toLowerCase(Locale.getDefault());
				}
				else {
					albumText = npics+" "+activity.getString(R.string.photo).toLowerCase(Locale.getDefault());
				}
			}
			if( nvids > 0) {
				String tmp = "";
				if( npics > 0) {
					tmp = " / ";
				}
				if( nvids > 1) {
					albumText += tmp+nvids+" "+activity.getString(R.string.videos).toLowerCase(Locale.getDefault());
				}
				else {
					albumText += tmp+nvids+" "+activity.getString(R.string.video).toLowerCase(Locale.getDefault());
				}
			}
			profilePhotos.setText(albumText);
		}
		return content;
	}


	@Override
	public void onFileCached(String url) {
		thumbnailUrls.indexOf(url);
		try {
			// The refresh is posted through runOnUiThread so it runs on the UI thread whichever
			// thread the cache calls back on.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDownloadProgress(String url, int total) {
		
	}


	@Override
	public void onFileError(String url, Exception e) {
		
	}
}
