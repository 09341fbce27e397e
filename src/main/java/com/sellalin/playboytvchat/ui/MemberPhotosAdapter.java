/*
 * Pages a list of photo URLs through a ViewPager: each position gets an inflated member_photo_item
 * view whose image the supplied Glide RequestManager loads, with a placeholder until it arrives.
 * Each page's ImageViewTouch is remembered by position in imageViews, so onFileCached (the
 * FileObjectCache callback for a finished download) can set the decoded bitmap on the UI thread
 * and refresh the pager. Taps on the photo and on the save and report buttons go to the
 * OnPositionActionListener with the view id and the position. recycleBitmaps, also reached from
 * onDestroy2, sets destroyed; after that, new pages get no image and late cache callbacks are
 * ignored until setPhotoUrls clears the flag.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MemberPhotosAdapter extends PagerAdapter implements FileObjectListener {
	
	/**
	 * Weighted swipe count read by onSwipeCleanup; reset to 0 once it reaches 5.
	 */
	private int swipeCounter = 0;
	private List<String> photoUrls = null;
	private Activity activity = null;
	/**
	 * Set by loadBitmap: true when the last URL had to be enqueued for download, false when it
	 * came from memory or the file cache; instantiateItem only logs it.
	 */
	private boolean loading = false;
	/**
	 * While true, instantiateItem returns pages without an image and onFileCached does nothing;
	 * set by recycleBitmaps, cleared by setPhotoUrls.
	 */
	private boolean destroyed = false;
	private boolean showActions = false;
	/**
	 * One-shot flag from setShowActions: the next instantiation of the page at selectedPosition
	 * fades its image in and clears it.
	 */
	private boolean pendingActions = false;
	private int selectedPosition = 0;
	private OnPositionActionListener listener = null;
	private RelativeLayout currentView = null;
	private com.bumptech.glide.RequestManager requestManager;
	private Bitmap placeholder;
	/**
	 * Decoded bitmaps keyed by URL, filled by loadBitmap and recycled and cleared by
	 * recycleBitmaps and onDestroy2.
	 */
	private HashMap<String,Bitmap> bitmapCache = null;
	/**
	 * Image views keyed by page position; instantiateItem only adds absent keys, so the first view
	 * registered for a position stays the one onFileCached updates.
	 */
	private HashMap<Integer,ImageView> imageViews = null;
	private int screenWidth = 0;
	private int pagerHeight = 0;

	/**
	 * urls must be non-null because its size is read here; a non-empty list counts as one swipe
	 * through onSwipeCleanup.
	 */
	public MemberPhotosAdapter(Activity activity, com.bumptech.glide.RequestManager requestManager,
	                           List<String> urls, OnPositionActionListener listener) {
		this.activity = activity;
		photoUrls = urls;
		destroyed = false;
		this.listener = listener;
		this.requestManager = requestManager;
		bitmapCache = new HashMap<String,Bitmap>();
		imageViews = new HashMap<Integer,ImageView>();
		placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photo_placeholder);
		initScreenSize(this.activity);
		if(photoUrls.size() > 0)
            onSwipeCleanup();
	}

	public List<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(List<String> photoUrls) {
		// Clearing destroyed lets pages built after a recycleBitmaps call load images again, and
		// the refresh rebuilds every page because getItemPosition returns POSITION_NONE.
		this.photoUrls = photoUrls;
		Log.e("MemberPhotosAdapter","mListData:  "+this.photoUrls.size());
		destroyed = false;
		notifyDataSetChanged();
	}
	public void setSelectedPosition(int position){this.selectedPosition=position;}
    
    private void initScreenSize(Activity context) {
        int screenWidth,screenHeight;
        float scaledDensity = (float) context.getResources().getDisplayMetrics().density;
    	DisplayMetrics metrics = new DisplayMetrics();
		Display display = context.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		// Pager height is the display height less 90 pixels, e.g. a 1920 px tall display gives
		// 1830, which onSwipeCleanup compares with 1000.
		pagerHeight = screenHeight - 90;
		this.screenWidth = screenWidth;
    }

	/**
	 * The refresh rebuilds all pages, so each one sets its actions layout from showActions, and
	 * only the selected page consumes pendingActions.
	 */
	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
		pendingActions = true;
		notifyDataSetChanged();
	}

	/**
	 * Recycles every cached bitmap, then recycleBitmaps detaches the image views and sets
	 * destroyed, and last the placeholder bitmap is recycled.
	 */
	public void onDestroy2() {
		Log.e("MemberPhotosPageAdapter","onDestroy()");
		if(bitmapCache != null && bitmapCache.size() > 0) {
			Iterator<String> i = bitmapCache.keySet().iterator();
			while(i.hasNext()) {
				String url = i.next();
				Bitmap bitmap = bitmapCache.get(url);
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmapCache.clear();
		}
        this.recycleBitmaps();
		if(placeholder != null)
			placeholder.recycle();
	}

	/**
	 * Image views are emptied before the cached bitmaps are recycled, so no registered view is
	 * left holding a recycled bitmap; destroyed stays true until setPhotoUrls.
	 */
	public void recycleBitmaps() {
		destroyed = true;
		if(imageViews != null && imageViews.size() > 0) {
			Iterator<Integer> i = imageViews.keySet().iterator();
			Integer key = 0;
			while(i.hasNext()) {
				key = i.next();
				ImageView img = imageViews.get(key);
				img.setImageBitmap(null);
				img = null;
			}
			imageViews.clear();
		}
		if(bitmapCache != null && bitmapCache.size() > 0) {
			Iterator<String> i = bitmapCache.keySet().iterator();
			while(i.hasNext()) {
				String url = i.next();
				Bitmap bitmap = bitmapCache.get(url);
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmapCache.clear();
		}
	}

	// counts swipes and requests a garbage collection every few of them
	public void onSwipeCleanup() {
		Log.d("MemberPhotosPageAdapter", "download Images, counter " + swipeCounter);
		swipeCounter++;
		// With more than 4 photos or a pager taller than 1000 px, each call adds 2, so gc runs on
		// every third call (2, 4, 6 resets); otherwise on every fifth (1 to 5).
		if(photoUrls.size() > 4 || pagerHeight > 1000)
			swipeCounter++;
		if (swipeCounter >= 5) {
			Log.i("MemberPhotosPageAdapter", "5 profile swiped - let's try to clean up some memory");
			swipeCounter = 0;
			System.gc();
		}
	}

	/**
	 * Looks in bitmapCache first, then in FileObjectCache (decoding the file into the map);
	 * failing both it enqueues a download with this adapter as listener and returns the
	 * placeholder, and the result comes back through onFileCached.
	 */
	private Bitmap loadBitmap(String url) {
		if(bitmapCache.containsKey(url)) {
			loading = false;
			return bitmapCache.get(url);
		} else if(FileObjectCache.getInstance().isCached(url)) {
			Log.d("MemberPhotosPageAdapter", "url is cached but not loaded on memory");
			bitmapCache.put(url, FileObjectCache.getInstance().loadBitmap(url));
			loading = false;
			return bitmapCache.get(url);
		} else {
			loading = true;
			FileObjectCache.getInstance().enqueue(url, this, true);
		}
		return placeholder;
	}

	/**
	 * Linear scan that skips null entries; onFileCached uses it to ignore downloads for URLs no
	 * longer in the list.
	 */
	private boolean containsUrl(String url) {
		for(String s : photoUrls) {
			if(s != null && s.equals(url))
				return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return ( photoUrls!=null ? photoUrls.size() : 0 );
	}

	@Override 
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override 
	public boolean isViewFromObject(View view, Object object) { 
		return (view == (View)object);
	}

	/**
	 * POSITION_NONE makes the ViewPager destroy and re-instantiate every page on each
	 * notifyDataSetChanged, which is how setShowActions, setPhotoUrls and onFileCached take
	 * effect.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		Log.i("MemberPhotosPageAdapter","instatiateItem: "+position);
		// Inflated without a parent; it is only added to the container further down, when the
		// position is in range and the adapter is not destroyed.
		currentView = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.member_photo_item, null);
		
		final ImageViewTouch imageView = (ImageViewTouch)currentView.findViewById(R.id.member_photo_item_img);
		LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.member_photo_actions_layout);

		if(!imageViews.containsKey(position))
			imageViews.put(position, imageView);
			
		if(position < photoUrls.size()) {

			// After recycleBitmaps the page is returned empty and never added to the container.
			if(destroyed) {
				imageView.setImageBitmap(null);
				return currentView;
			}
				
			String url = photoUrls.get(position);
			if(pendingActions && selectedPosition == position) {
				Log.e("MemberPhotosPageAdapter","Displaying photo actions");
				pendingActions = false;
				showWithAnimation(imageView, true);
			}
			// Glide fills the view directly; this path does not touch bitmapCache or
			// FileObjectCache.
			requestManager.load(url).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.photo_placeholder)
				 .fitCenter().dontAnimate()).into(imageView);
			if(showActions)
				layout.setVisibility(View.VISIBLE);
			else
				layout.setVisibility(View.GONE);
			// Each listener captures the position this page was built for, not the pager's current
			// position.
			imageView.setSingleTapListener(new ImageViewTouch.SingleTapListener() {
				@Override
				public void onSingleTap() {
					if(listener != null)
						listener.onItemAction(R.id.member_photo_item_img, position);
				}
			});

			final ImageView btnLeft = (ImageView)currentView.findViewById(R.id.photo_btn_save);
			final ImageView btnRight = (ImageView)currentView.findViewById(R.id.photo_btn_report);
			
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("MemberPhotosPageAdapter", "btnSavePic");
					if(listener != null)
						listener.onItemAction(R.id.photo_btn_save, position);
				}
			});

			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("MemberPhotosPageAdapter", "btnReportPic");
					if(listener != null)
						listener.onItemAction(R.id.photo_btn_report, position);
				}
			});

			if(loading) {
				Log.e("MemberPhotosPageAdapter","showLoading TRUE   @ "+position);
			} else {
				Log.e("MemberPhotosPageAdapter","showLoading FALSE  @ "+position);
			}
			
			// A position beyond the list returns a view that was never added to the container.
			container.addView(currentView);
		}
		return currentView;
	}

	@Override
	public void onFileCached(final String url) {
		Log.d("MemberPhotosPageAdapter", "handleObjectCached " + url);
		if(containsUrl(url)) {
			try {
				// View updates are posted to the UI thread, and destroyed is checked again there
				// because recycleBitmaps may have run in between.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("MemberPhotosPageAdapter", "running on UI thread");
                        if(destroyed)
                            return;
						// With duplicate URLs indexOf gives the first position, so only that
						// page's view is updated.
						int position = photoUrls.indexOf(url);
						if(imageViews != null && imageViews.size() > 0 && position >= 0) {
							Log.i("MemberPhotosPageAdapter","Position: "+position);
							ImageView imageView = imageViews.get(position);
							if(imageView != null) {
								// loadBitmap now finds the file cached, decodes it into
								// bitmapCache and returns it.
								imageView.setImageBitmap(loadBitmap(url));
								Log.i("MemberPhotosPageAdapter","ImageBitmap set: "+position);
							}
						}
						notifyDataSetChanged();
					}
				});
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDownloadProgress(String url, int progress) {}

	@Override
	public void onFileError(String url, Exception fex) {
		Log.e("MemberPhotosPageAdapter", "handleObjectCacheError " + url);
	}

	/**
	 * With animation, the fade-in starts at once and the view is made VISIBLE 400 ms later by a
	 * Handler on the calling thread's looper.
	 */
	private void showWithAnimation(final View v, boolean withAnim) {
		if(v != null) {
			if(withAnim) {
				startFadeIn(v);
				new Handler().postDelayed(() -> makeVisible(v), 400);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private static void makeVisible(View v) {
		v.setVisibility(View.VISIBLE);
	}  
	
	private void startFadeIn(View v) {
		if(v != null) {
			Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
			v.startAnimation(fadeIn);
		}
	}
}
