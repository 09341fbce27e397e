/*
 * Lists users on the album-sharing screen with avatar, online, call-status and premium markers, or
 * with a banner for users whose share is pending. Photo URLs are precomputed into a list parallel
 * to users. Avatars are resolved from an in-memory map, then from FileObjectCache on disk, and
 * otherwise by a queued download whose completion refreshes the whole list. Clicks on a row's
 * album access button go to the ProgressListener with the row position. After releaseBitmaps the
 * map is empty and the placeholder is decoded again on the next load.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserAlbumManagerAdapter extends ArrayAdapter<UserModel> implements FileObjectListener
{
    private Activity activity;

    private List<UserModel> users;
    private String photoBaseUrl;
    private List<String> photoUrls;
    private Bitmap placeholderAvatar;
    private boolean hasExtraRow;
    /**
     * Holds bitmaps loaded from FileObjectCache, keyed by photo URL, so each file is loaded once
     * until released.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private ProgressListener accessListener;

    public UserAlbumManagerAdapter(Activity act, List<UserModel> objs, String url, ProgressListener listener) {
        super(act, R.layout.manage_album_row, objs);
        activity = act;
        users = objs;
        photoBaseUrl = url;
        accessListener = listener;

        bitmapCache = new HashMap<>();

        placeholderAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male_thumbnail);

        // photoUrls stays null for an empty list; getView never reads it then, since no position
        // is below users.size().
        if(users.size() > 0) {
            buildPhotoUrls();
        }
    }

    private void buildPhotoUrls()
    {
        photoUrls = new ArrayList<>();
        for(UserModel u : users) {
            // An empty string keeps photoUrls aligned index for index with users when a user has
            // no photo.
            if(u.getLargePhoto(photoBaseUrl) == null || photoBaseUrl == null) {
                photoUrls.add("");
            } else {
                photoUrls.add(photoBaseUrl + "/" + u.getPhotos().getLarge());
            }
        }
    }

    public List<UserModel> getUsers() { return users; }
    /**
     * Rebuilds photoUrls before notifying, so getView reads URLs that match the new list.
     */
    public void setUsers(List<UserModel> newUsers)
    {
        users = newUsers;
        buildPhotoUrls();

        notifyDataSetChanged();
    }

    @Override
    public UserModel getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getPosition(UserModel item) {
        return users.indexOf(item);
    }

    private Bitmap loadAvatar(String photoUrl) {
        // Looks in memory first, then on disk, and otherwise queues a download with this adapter
        // as listener while returning the placeholder.
        if(bitmapCache.containsKey(photoUrl)) {
            return bitmapCache.get(photoUrl);
        } else if(FileObjectCache.getInstance().isCached(photoUrl)) {
            bitmapCache.put(photoUrl, FileObjectCache.getInstance().loadBitmap(photoUrl));
            return bitmapCache.get(photoUrl);
        } else {
            FileObjectCache.getInstance().enqueue(photoUrl, this, true);

            // releaseBitmaps recycles and nulls the placeholder, so it is decoded again here when
            // needed.
            if(placeholderAvatar == null) {
                placeholderAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male_thumbnail);
            }
            return placeholderAvatar;
        }
    }

    public void releaseBitmaps() {
        if(bitmapCache != null && bitmapCache.size() > 0) {
            for(String key : bitmapCache.keySet()) {
                Bitmap b = bitmapCache.get(key);
                if(b != null && !b.isRecycled()) b.recycle();
            }

            bitmapCache.clear();
        }

        if(placeholderAvatar != null) {
            placeholderAvatar.recycle();
            placeholderAvatar = null;
        }
    }

    @Override
    public int getCount() {
        int rowCount = 0;

        // hasExtraRow adds one row after the users, and getView shows the more button for it.
        if(hasExtraRow) rowCount++;
        if(users != null) rowCount += users.size();

        return rowCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // row is inflated only when it doesnt exist yet.
        if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.manage_album_row, parent, false);
        }

        Log.e("UserAlbumManagerAdapter", "getView " + position);

        RelativeLayout shoutsLayout = (RelativeLayout)convertView.findViewById(R.id.shouts_layout);
        LinearLayout moreButtonLayout = (LinearLayout)convertView.findViewById(R.id.more_button_layout);
        TextView albumBanner = (TextView)convertView.findViewById(R.id.album_banner);

        // populate row data
        if(position < users.size()) {
            moreButtonLayout.setVisibility(View.GONE);

            final UserModel obj = users.get(position);
            if(obj.isSharePending()) {
                shoutsLayout.setVisibility(View.GONE);

                albumBanner.setVisibility(View.VISIBLE);
                // Counts the users after this row; for example, with 5 users a pending row at
                // position 1 shows 3.
                albumBanner.setText((users.size() - (position + 1)) + " " + activity.getString(R.string.album_x_guys_access));
            } else {
                // Both visibilities are set in each branch because convertView may come from a row
                // of the other kind.
                shoutsLayout.setVisibility(View.VISIBLE);
                albumBanner.setVisibility(View.GONE);

                CircleImageView avatarImage = (CircleImageView) convertView.findViewById(R.id.avatar);
                avatarImage.setImageBitmap(loadAvatar(photoUrls.get(position)));

                ImageView onlineStatus = (ImageView) convertView.findViewById(R.id.online);
                if (obj.getOnline() != null && obj.getOnline().intValue() > 0)
                    onlineStatus.setImageResource(R.drawable.status_icon_online);
                else onlineStatus.setImageResource(R.drawable.offline_icon);

                ImageView callsStatus = (ImageView) convertView.findViewById(R.id.taking_calls_icon);
                // Status values 3 and 2 pick icons, and any other value clears the icon so a
                // reused row does not show the previous user's status.
                if (obj.getDcStatus() == 3) callsStatus.setImageResource(R.drawable.taking_calls_icon);
                else if (obj.getDcStatus() == 2)
                    callsStatus.setImageResource(R.drawable.voicemail_icon);
                else callsStatus.setImageBitmap(null);

                ImageView premiumImage = (ImageView) convertView.findViewById(R.id.premium);
                if (obj.isPremium()) premiumImage.setVisibility(View.VISIBLE);
                else premiumImage.setVisibility(View.GONE);

                TextView profileName = (TextView) convertView.findViewById(R.id.profile_name);
                profileName.setText(obj.getProfileName());

                LinearLayout albumButton = (LinearLayout) convertView.findViewById(R.id.album_access_btn);
                albumButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (accessListener != null) {
                            // Passes the position captured when the row was bound, so the listener
                            // can look up the user itself.
                            accessListener.onItemAction(R.id.album_access_btn, position);
                        }
                    }
                });
            }
        } else {
            // Positions past the user list show only the more button.
            shoutsLayout.setVisibility(View.GONE);
            moreButtonLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onFileCached(String fileName) {
        // the index is not used; every row is refreshed
        photoUrls.indexOf(fileName);
        try
        {
            // notifyDataSetChanged must run on the UI thread, so the refresh is posted there
            // whatever thread reports the download.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDownloadProgress(String s, int i) {

    }

    @Override
    public void onFileError(String s, Exception e) {

    }
}
