/*
 * Shows users as square gallery cells with name, online and premium or host badges, and a profile
 * photo. buildPhotoUrls derives one URL per user in list order, preferring the medium photo over
 * the large one. Photos come from an in-memory map, then the shared disk cache, or are queued for
 * download, with a gender placeholder drawable shown until then. onFileCached triggers
 * notifyDataSetChanged on the UI thread so rows are rebound once a file lands. The three-argument
 * constructor is the one that sets up activity, users and the maps that getView and buildPhotoUrls
 * rely on.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.widget.SquareView;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that handles the list of registered/online users
 */
public class UserGalleryAdapter extends BaseAdapter implements FileObjectListener {

  private List<UserModel> users;
  /**
   * Index i holds the URL for users i, or an empty string when that user has no medium or large
   * photo or baseUrl is null.
   */
  private List<String> photoUrls;
  private Activity activity;
  private String baseUrl;
  private HashMap<String, Bitmap> bitmapCache;
  /**
   * Gender code to drawable id; starts with "m" and "f" and grows as unknown codes are met.
   */
  private Map<String, Integer> genderPlaceholders;
  /**
   * Set in buildPhotoUrls from the settings' looking-for value.
   */
  private int defaultPlaceholder;
  /**
   * Only values above 0 are applied to the name text; -1 keeps the layout's own size.
   */
  private float textSize = -1;
  private boolean fixedWidth = false;

  /**
   * Leaves every field unset; users is null, so getCount returns 0.
   */
  public UserGalleryAdapter(){

  }

  public UserGalleryAdapter(Activity activity, List<UserModel> users, String baseUrl) {
    this.activity = activity;
    this.users = users;
    this.baseUrl = baseUrl;
    this.bitmapCache = new HashMap<String, Bitmap>();

    // Placeholders are set up first; buildPhotoUrls then needs activity for the settings and users
    // for the URLs.
    initGenderPlaceholders();
    buildPhotoUrls();
  }

  public List<UserModel> getUsers() {
    return users;
  }

  /**
   * Rebuilds photoUrls so it matches the new list by index; it does not call notifyDataSetChanged,
   * so rows are rebound only when the list view is notified.
   */
  public void setUsers(List<UserModel> users) {
    this.users = users;

    buildPhotoUrls();
  }

  public void setFixedWidth(boolean fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  private void initGenderPlaceholders() {
    genderPlaceholders = new HashMap<String, Integer>();

    genderPlaceholders.put("m", R.drawable.avatar_male_thumbnail);
    genderPlaceholders.put("f", R.drawable.avatar_female_thumbnail);
  }

  /**
   * Known codes return their drawable. An unknown non-null code is stored with the current
   * defaultPlaceholder and keeps that value later even if setUsers changes the default; a null
   * code returns the default without storing anything.
   */
  private Integer getGenderPlaceholder(final String gender) {
    if(gender != null) {
      Integer placeholder = genderPlaceholders.get(gender);

      if(placeholder != null) {
        return placeholder;
      } else {
        genderPlaceholders.put(gender, defaultPlaceholder);
      }
    }

    return defaultPlaceholder;
  }

  private void buildPhotoUrls() {
    // Only "male", compared without case, picks the male avatar; any other value picks the female
    // one.
    if (BaseActivity.loadSettingsModel(activity).getLookingFor().equalsIgnoreCase("male")) {
      defaultPlaceholder = R.drawable.avatar_male_thumbnail;
    } else {
      defaultPlaceholder = R.drawable.avatar_female_thumbnail;
    }

    photoUrls = new ArrayList<String>();

    // Example with baseUrl "B": a user with medium "a.jpg" gets "B/a.jpg"; a user with only large
    // "c.jpg" gets "B/c.jpg". With a null baseUrl every entry is empty.
    for(UserModel um : users) {
      if(um.getPhotos().hasMediumPhoto() && baseUrl != null) {
        photoUrls.add(baseUrl + "/" + um.getPhotos().getMedium());
      } else if(um.getPhotos().hasLargePhoto() && baseUrl != null) {
        photoUrls.add(baseUrl + "/" + um.getPhotos().getLarge());
      } else {
        photoUrls.add("");
      }
    }
  }

  /**
   * Returns null when the bitmap is not available, which makes getView show the gender
   * placeholder. A disk-cache decode is stored even if null, so a null entry is then served from
   * the map without reading the disk again.
   */
  private Bitmap loadBitmap(final String url) {

    if(bitmapCache.containsKey(url)) {
      return bitmapCache.get(url);
    } else {
      if (FileObjectCache.getInstance().isCached(url)) {
        Log.d("UserGalleryAdapter", "url is cached but not loaded on memory");
        bitmapCache.put(url, FileObjectCache.getInstance().loadBitmap(url));
        return bitmapCache.get(url);
      } else {
        FileObjectCache.getInstance().enqueue(url, this, true);
        return null;
      }
    }
  }

  public void releaseResources() {
    recycleBitmaps();
  }

  /**
   * Recycles each live bitmap and clears the map so later binds reload from the disk cache.
   */
  public void recycleBitmaps() {
    Log.d("UserGalleryAdapter", "destroy Bitmaps");
    if(bitmapCache != null && bitmapCache.size() > 0) {
      Bitmap bmp;
      for(String key : bitmapCache.keySet()) {
        bmp = bitmapCache.get(key);

        if(bmp != null && !bmp.isRecycled()) {
          bmp.recycle();
        }
      }
      bitmapCache.clear();
    }
  }

  @Override
  public int getCount() {
    if(users != null) {
      return users.size();
    } else {
      return 0;
    }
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
    RelativeLayout row;
    if (convertView == null) {

      // The layout is chosen only when a new cell is inflated; changing fixedWidth later affects
      // only cells inflated after that.
      if (fixedWidth) {
        // square cell with fixed width
        row =
            (RelativeLayout) activity.getLayoutInflater().inflate(
                R.layout.gallery_cell_square_fixed_width, null);
      } else {
        // square cell
        row =
            (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.gallery_cell_square, null);
      }
    } else {
      row = (RelativeLayout) convertView;
    }

    // Either view may be missing depending on the layout; the photo goes into the SquareView
    // background when it exists, otherwise into the ImageView.
    SquareView sqr = (SquareView) row.findViewById(R.id.gallery_cell_square);
    ImageView iv = (ImageView) row.findViewById(R.id.image_cell_square);
    // Positions past the end of the list hide the square instead of binding a user.
    if (users.size() > position) {

      if(sqr != null) {
        sqr.setVisibility(View.VISIBLE);
      }

      final UserModel um = users.get(position);
      TextView username = (TextView) row.findViewById(R.id.username);
      UiUtils.setTextViewFont(activity, username, 2);
      if (um.getProfileName() != null) {
        username.setText(um.getProfileName().toUpperCase());
      } else {
        username.setText("");
      }

      if (textSize > 0) {
        username.setTextSize(textSize);
      }

      if (um.isOnline()) {
        ((ImageView) row.findViewById(R.id.online)).setImageResource(R.drawable.status_icon_online);
      } else {
        ((ImageView) row.findViewById(R.id.online)).setImageBitmap(null);
      }

      ((ImageView) row.findViewById(R.id.taking_calls)).setImageBitmap(null);

      // Premium takes precedence over operator; neither clears the badge.
      if (um.isPremium()) {
        ((ImageView) row.findViewById(R.id.premium)).setImageResource(R.drawable.status_icon_premium);
      } else if (um.isOperator()) {
        ((ImageView) row.findViewById(R.id.premium)).setImageResource(R.drawable.status_icon_chat_host);
      } else {
        ((ImageView) row.findViewById(R.id.premium)).setImageBitmap(null);
      }

      Bitmap bmp = loadBitmap(photoUrls.get(position));

      if(bmp != null) {
        if(sqr != null) {
          sqr.setBackgroundDrawable(new BitmapDrawable(bmp));
        } else {
          if(iv != null) {
            iv.setImageBitmap(bmp);
          }
        }
      } else {
        if (sqr != null) {
          sqr.setBackgroundResource(getGenderPlaceholder(um.getGender()));
        } else {
          if (iv != null) {
            iv.setImageResource(getGenderPlaceholder(um.getGender()));
          }
        }
      }
    } else if(sqr != null) {
      sqr.setVisibility(View.GONE);
    }

    return row;
  }

  /**
   * The adapter must be notified on the UI thread, so the refresh is posted through the activity;
   * rebound rows then find the file in the disk cache.
   */
  @Override
  public void onFileCached(final String url) {
    try {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          notifyDataSetChanged();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDownloadProgress(String url, int progress) {
  }

  @Override
  public void onFileError(String url, Exception e) {
  }
}
