/*
 * Fills a grid of photo cells from either the user's public photos or a list of private photos.
 * Each constructor builds photoUrls in the same order as its list, so a grid position, a model and
 * its URL share one index. In private mode the URLs are queued on FileObjectCache with this
 * adapter as listener; onFileCached decodes each file, rounds its corners, stores it in
 * bitmapCache and refreshes the grid on the UI thread. Public cells load through Glide instead.
 * Taps go to ProgressListener.onItemAction with the tapped view's id and the position, and
 * releaseBitmaps sets destroyed so later download callbacks are ignored.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.locale.BitmapUtils;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MyUserPhotoModel;
import com.sellalin.playboytvchat.model.MyUserPhotosModel;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Sets Photo Source in Grid
 * 
 */
public class PhotoManagementAdapter extends BaseAdapter implements FileObjectListener {

    /**
     * Used to inflate cells, read resources, bind Glide requests and post grid refreshes to the UI
     * thread.
     */
    private Activity activity;

    /**
     * Shared model from ApplicationModel; its delete mode and photo counts drive getCount and the
     * edit button in both modes.
     */
    private MyUserPhotosModel myUserPhotos;
    
    /**
     * Only one of these two lists is set, depending on which constructor ran; the other stays
     * null.
     */
    private List<MyUserPhotoModel> publicPhotos;
    private List<PhotosModel> privatePhotos;
    
    /**
     * Private slots at positions below this count are unlocked; it is read only when privateMode
     * is on and unlimited is off.
     */
    private int unlockedCount;
    
    /**
     * One entry per photo, index-aligned with the source list; an empty string fills the slot of a
     * photo that has neither a large nor a medium image.
     */
    private List<String> photoUrls;    
    
    /**
     * These four views are looked up again on every getView call, so they only ever refer to the
     * cell bound last.
     */
    private ImageView photoView;
    private LinearLayout bottomLayer;
    private TextView moderationText;
    private ImageView cameraIcon;
    
    private boolean privateMode;
    private boolean unlimited;
    
    /**
     * URL to corner-rounded bitmap, filled only by onFileCached and emptied by releaseBitmaps.
     */
    private HashMap<String, Bitmap> bitmapCache;
    
    private ProgressListener listener;
    
    /**
     * Shown by getCachedBitmap for any URL whose bitmap has not arrived yet.
     */
    private Bitmap placeholderBitmap;

    private boolean destroyed = false;
    
    private boolean isEditable = false;

    /**
     * Leaves every field at its default, so the lists, caches and activity stay null.
     */
    public PhotoManagementAdapter() {
    }
    
    /**
     * Public-photo constructor: privateMode keeps its default of false, so getView takes the Glide
     * path.
     */
    public PhotoManagementAdapter(Activity activity, List<MyUserPhotoModel> photoItems, String mediaBaseUrl, ProgressListener listener, boolean isEditable) {
        this.activity = activity;
        this.publicPhotos = photoItems;
        this.listener = listener;
        this.isEditable = isEditable;

        myUserPhotos = ApplicationModel.getInstance().getMyUserPhotosModel();

        // Both branches round the chosen thumbnail with radius 6; only the drawable differs with
        // usesMaleAvatar.
        if(BaseActivity.usesMaleAvatar(activity)) {
            placeholderBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.avatar_male_thumbnail);
            placeholderBitmap = BitmapUtils.roundCorners(placeholderBitmap, 6);
        } else {
            placeholderBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.avatar_female_thumbnail);
            placeholderBitmap = BitmapUtils.roundCorners(placeholderBitmap, 6);
        }
        
        bitmapCache = new HashMap<String, Bitmap>();
        buildPublicUrls(mediaBaseUrl);
    }

    /**
     * Private-photo constructor; downloads for every listed photo are queued before it returns.
     */
    public PhotoManagementAdapter(Activity activity, List<PhotosModel> photoItems, String mediaBaseUrl, ProgressListener listener, boolean privateMode, boolean unlimited, boolean isEditable) {
        this.activity = activity;
        this.privatePhotos = photoItems;
        this.listener = listener;
        this.privateMode = privateMode;
        this.unlimited = unlimited;
        this.isEditable = isEditable;
        
        myUserPhotos = ApplicationModel.getInstance().getMyUserPhotosModel();
        
        Log.i("PhotoManagementAdapter", "Private photo items: " + privatePhotos.size());
        // The placeholder here is always the male thumbnail and is not rounded.
        placeholderBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.avatar_male_thumbnail);
        bitmapCache = new HashMap<String, Bitmap>();
        loadPrivatePhotos(mediaBaseUrl);
    }

    public List<MyUserPhotoModel> getPublicPhotos() {
        return publicPhotos;
    }

    public List<PhotosModel> getPrivatePhotos() {
        return privatePhotos;
    }

    /**
     * Builds a new list from privatePhotos holding each model with isMarkedToDelete set; it is
     * empty when none are marked.
     */
    public List<PhotosModel> getMarkedForDeletion() {
        List<PhotosModel> list = new ArrayList<PhotosModel>();
        for (PhotosModel model : privatePhotos) {
            if(model.isMarkedToDelete()) list.add(model);
        }
        return list;
    }
    
    public void setUnlockedCount(int unlockedCount) {
        this.unlockedCount = unlockedCount;
    }
    
    /**
     * Walks whichever list matches privateMode and skips photos without an extra-large image, so
     * list indexes can differ from grid positions; with base "B" and getXLarge "x" the entry is
     * "Bx", with no separator added.
     */
    public ArrayList<String> getXLargeUrls(String mediaBaseUrl) {
        ArrayList<String> list = new ArrayList<String>();
        if(privateMode) {
            for (PhotosModel model : privatePhotos) {
                if(model.hasXLargePhoto()) list.add(mediaBaseUrl + model.getXLarge());
            }
        } else {
            for (MyUserPhotoModel model : publicPhotos) {
                if(model.hasXLargePhoto()) list.add(mediaBaseUrl + model.getXLarge());
            }
        }
        return list;
    }
    
    /**
     * Never returns a miss: until onFileCached stores the URL, the caller gets placeholderBitmap.
     */
    private Bitmap getCachedBitmap(String url) {
        if(bitmapCache.containsKey(url)) return bitmapCache.get(url);
        return placeholderBitmap;
    }

    /**
     * Prefers the large image, then the medium one, and joins base and path with "/": base "m" and
     * large "a.jpg" give "m/a.jpg". The empty-string fallback keeps photoUrls.get(position)
     * aligned with publicPhotos.
     */
    private void buildPublicUrls(String mediaBaseUrl) {
        photoUrls = new ArrayList<String>();
        for(MyUserPhotoModel item : publicPhotos) {
            if(item.hasLargePhoto()) photoUrls.add(mediaBaseUrl + "/" + item.getLarge());
            else if(item.hasMediumPhoto()) photoUrls.add(mediaBaseUrl + "/" + item.getMedium());
            else photoUrls.add("");
        }
    }

    /**
     * Same choice as buildPublicUrls, but base and path are joined with no "/" between them.
     */
    private void loadPrivatePhotos(String mediaBaseUrl) {
        photoUrls = new ArrayList<String>();
        for(PhotosModel item : privatePhotos) {
            if(item.hasLargePhoto()) photoUrls.add(mediaBaseUrl + item.getLarge());
            else if(item.hasMediumPhoto()) photoUrls.add(mediaBaseUrl + item.getMedium());
            else photoUrls.add("");
        }

        // request the photos from the last one to the first
        int length = photoUrls.size();
        // With 3 URLs the loop enqueues indexes 2, 1, 0; every entry is queued, including empty
        // strings.
        if(length > 0) {
            for(int i = length; i > 0; i--) {
                FileObjectCache.getInstance().enqueue(photoUrls.get(i - 1), this, true);
            }
        }
    }

    @Override
    public int getCount() {
        // Private mode counts private photos. Editable outside delete mode counts public photos,
        // editable in delete mode counts myUserPhotos.getPhotos(), and read-only mode shows
        // getMaxPhotos() slots, so positions past the list render as empty cells.
        if (privateMode) {
            if (privatePhotos != null) return privatePhotos.size();
        } else if (isEditable && !myUserPhotos.isInDeleteMode()) {
            if (publicPhotos != null) return publicPhotos.size();
        } else if (isEditable && myUserPhotos != null)
            return myUserPhotos.getPhotos().size();
        else if (myUserPhotos != null && myUserPhotos.getMaxPhotos() != null)
            return myUserPhotos.getMaxPhotos();
        else return 0;

        // Reached when a selected list is null.
        return 0;
    }

    /**
     * Both getItem and getItemId return constants, so callers must work from the position itself.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LinearLayout cell;
        // Reuses the recycled cell when given one; a new cell is inflated without a parent.
        if (view == null) cell = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.photo_chooser_cell, null);
        else cell = (LinearLayout) view;
        
        photoView = (ImageView) cell.findViewById(R.id.photo);
        bottomLayer = (LinearLayout) cell.findViewById(R.id.bottom_layer);
        moderationText = (TextView) cell.findViewById(R.id.moderation_text);
        cameraIcon = (ImageView) cell.findViewById(R.id.camera_icon);
        
        if(privateMode) {
            bottomLayer.setVisibility(View.GONE);
            PhotosModel model;
            // A position past the end of the list is rendered from a blank PhotosModel.
            if(position < privatePhotos.size()) model = privatePhotos.get(position);
            else model = new PhotosModel();
            
            if(model.isPrivatePhotoValid()) {
                cameraIcon.setVisibility(View.GONE);
                // Shows the rounded bitmap if it has arrived, otherwise the placeholder; the
                // refresh from onFileCached redraws this cell once the download lands.
                photoView.setImageBitmap(getCachedBitmap(photoUrls.get(position)));
                if(model.isPhotoApproved()) moderationText.setVisibility(View.GONE);
                else moderationText.setVisibility(View.VISIBLE);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotosModel model = privatePhotos.get(position);
                        Log.d("PhotoManagementAdapter", "photo " + position);
                        if (listener != null) listener.onItemAction(R.id.photo, position);
                    }
                });
            } else {
                cameraIcon.setVisibility(View.VISIBLE);
                cameraIcon.setImageResource(R.drawable.icon_photo_upload);
                moderationText.setVisibility(View.GONE);
                bottomLayer.setVisibility(View.GONE);
                // Clears the image so a recycled cell does not keep a previous photo.
                photoView.setImageBitmap(null);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onItemAction(R.id.photo, position);
                    }
                });
                // With unlockedCount 2 and unlimited off, positions 0 and 1 keep the upload icon
                // and positions 2 and up get the locked icon.
                if(privateMode && !unlimited && position >= unlockedCount) {
                    cameraIcon.setImageResource(R.drawable.icon_upload_photo_locked);
                }
            }
            
            // In delete mode the button's background reflects the model's delete mark; outside
            // delete mode its background is left unchanged here.
            if(isEditable) {
                Button editPicBtn = (Button) cell.findViewById(R.id.edit_pic_btn);
                editPicBtn.setVisibility(View.VISIBLE);

                Log.e("PhotoManagementAdapter", "Private pic: " + position + " " + model.isMarkedToDelete());
                if (myUserPhotos.isInDeleteMode()) {
                    if (model.isMarkedToDelete()) {
                        editPicBtn.setBackgroundResource(R.drawable.delete_btn_on);
                        Log.e("PhotoManagementAdapter", "TICK ON");
                    } else {
                        editPicBtn.setBackgroundResource(R.drawable.delete_btn_off);
                        Log.e("PhotoManagementAdapter", "TICK OFF");
                    }
                }

                // The edit button reports R.id.edit_pic_btn rather than R.id.photo, so the
                // listener can tell the two taps apart.
                editPicBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("PhotoManagementAdapter", "privateGallery - editPickBtn " + position);
                        if (listener != null) listener.onItemAction(R.id.edit_pic_btn, position);
                    }
                });
            }
        } else {
            MyUserPhotoModel model;
            // Past the end of publicPhotos a blank model is used, as in private mode.
            if(publicPhotos.size() > position) model = publicPhotos.get(position);
            else model = new MyUserPhotoModel();
            
            if (model.isPhotoValid()) {
                cameraIcon.setVisibility(View.GONE);
                // The bottom layer shows only on an approved main photo; an unapproved photo shows
                // the moderation text instead.
                if(model.isPhotoApproved()) {
                    moderationText.setVisibility(View.GONE);
                    if (model.isPhotoMain()) bottomLayer.setVisibility(View.VISIBLE);
                    else bottomLayer.setVisibility(View.GONE); 
                }
                else {
                    moderationText.setVisibility(View.VISIBLE);
                    bottomLayer.setVisibility(View.GONE);
                }
                    
                String url = photoUrls.get(position);
                Log.e("PhotoManagementAdapter", "Public photo: " + url);
                // Public photos bypass bitmapCache and FileObjectCache entirely.
                Glide.with(activity).load(url).into(photoView);
            }
            else {
                cameraIcon.setVisibility(View.VISIBLE);
                moderationText.setVisibility(View.GONE);
                bottomLayer.setVisibility(View.GONE);
                // Loading null through Glide replaces any request still bound to this recycled
                // view, so an older photo cannot appear later in an empty slot.
                Glide.with(activity).load((String) null).into(photoView);
                photoView.setImageBitmap(null);
            }
            
            if(isEditable) {
                Button photoBtn = (Button) cell.findViewById(R.id.edit_pic_btn);
                photoBtn.setVisibility(View.VISIBLE);

                // Delete mode shows each photo's delete mark; otherwise the button marks which
                // photo is the main one.
                if (myUserPhotos.isInDeleteMode()) {
                    if (model.isMarkedToDelete()) photoBtn.setBackgroundResource(R.drawable.delete_btn_on);
                    else photoBtn.setBackgroundResource(R.drawable.delete_btn_off);
                } else {
                    if (model.isPhotoMain()) photoBtn.setBackgroundResource(R.drawable.icon_mainpic_selected);
                    else photoBtn.setBackgroundResource(R.drawable.icon_mainpic_notselected);
                }
                photoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onItemAction(R.id.edit_pic_btn, position);
                    }
                });
            }
        }
        return cell;
    }

    /**
     * Sets destroyed before recycling so onFileCached stops adding bitmaps, then recycles the
     * placeholder and every cached bitmap and empties the map.
     */
    public void releaseBitmaps() {
        destroyed = true;
        if(placeholderBitmap != null) placeholderBitmap.recycle();
        if(bitmapCache != null) {
            for(String key : bitmapCache.keySet()) {
                Bitmap bitmap = bitmapCache.get(key);
                if(bitmap != null) bitmap.recycle();
            }
            bitmapCache.clear();
        }
    }

    @Override
    public void onDownloadProgress(String url, int progress) {
    }

    @Override
    public void onFileCached(String url) {
        // After releaseBitmaps, late download callbacks are dropped.
        if (destroyed) return;
        // A URL already in the map is not decoded again, so a repeated callback costs nothing.
        if (bitmapCache != null && !bitmapCache.containsKey(url)) {
            Bitmap bitmap = FileObjectCache.getInstance().loadBitmap(url);
            if (bitmap != null) {
                // Downloaded photos are rounded with radius 8, while the public-mode placeholder
                // uses 6.
                bitmapCache.put(url, BitmapUtils.roundCorners(bitmap, 8));
                // notifyDataSetChanged is posted to the UI thread because the refresh makes the
                // grid rebind its views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Errors are ignored, so the affected cell keeps showing the placeholder.
     */
    @Override
    public void onFileError(String url, Exception e) {
    }    
    
}
