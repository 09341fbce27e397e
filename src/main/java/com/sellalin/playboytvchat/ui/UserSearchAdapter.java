/*
 * Binds search results to rows showing a name, an online marker, a premium or host badge, and an
 * avatar. For users with a photo, the avatar is fetched from FileObjectCache on each bind. A file
 * not yet cached is queued for download while a gender-based placeholder shows, and the download
 * callback refreshes the whole list on the UI thread. When settings report restricted mode, the
 * male placeholder is used for everyone. getItem and getItemId carry no data, so callers work from
 * getUsers and the row position.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class UserSearchAdapter extends BaseAdapter implements FileObjectListener
{
    private Activity activity;
    private String photoBaseUrl;
    private List<UserModel> users;
    private Bitmap maleAvatar, femaleAvatar;
    private boolean useMaleAvatar;
    private boolean recycled = false;

    public UserSearchAdapter(Activity act, List<UserModel> objs, String url) {
        activity = act;
        users = objs;
        photoBaseUrl = url;

        // Read once at construction, so later settings changes do not affect this adapter.
        useMaleAvatar = SettingsHolder.Companion.forActivity(activity).isRestricted();

        femaleAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female_thumbnail);
        maleAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_male_thumbnail);
    }

    public List<UserModel> getUsers() { return users; }
    public void setUsers(List<UserModel> newList)
    {
        users = newList;

        notifyDataSetChanged();
    }

    private Bitmap loadAvatar(String fileName, String gender)
    {
        // An empty file name, or any call after releaseBitmaps, returns null without touching the
        // cache.
        if(fileName.length() > 0 && !recycled)
        {
            if(FileObjectCache.getInstance().isCached(fileName)) {
                // No in-memory copy is kept, so loadBitmap is called again on every bind of a
                // cached photo.
                return FileObjectCache.getInstance().loadBitmap(fileName);
            } else {
                FileObjectCache.getInstance().enqueue(fileName, this, false);
            }

            if(useMaleAvatar) {
                return maleAvatar;
            } else if(gender != null && gender.equalsIgnoreCase("f")) {
                return femaleAvatar;
            } else {
                return maleAvatar;
            }
        } else {
            return null;
        }
    }

    public void releaseBitmaps()
    {
        // Set before recycling so loadAvatar stops queueing downloads and stops returning bitmaps.
        recycled = true;

        if(femaleAvatar != null) femaleAvatar.recycle();
        if(maleAvatar != null) maleAvatar.recycle();
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public Object getItem(int pos) { return null; }

    @Override
    public long getItemId(int pos) { return 0; }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // The row is inflated without a parent, so the layout parameters of the row's XML root are
        // not applied.
        if(rowView == null) {
            // row is inflated only when it doesnt exist yet.
            rowView = activity.getLayoutInflater().inflate(R.layout.search_profile_row, null);
        }

        TextView nameField = (TextView)rowView.findViewById(R.id.username);
        ImageView onlineIcon = (ImageView)rowView.findViewById(R.id.online);
        ImageView premiumIcon = (ImageView)rowView.findViewById(R.id.premium);
        CircleImageView avatarIcon = (CircleImageView)rowView.findViewById(R.id.fragment_livechat_row_image);

        UiUtils.setTextViewFont(activity, nameField, 2);

        // populate row data
        if(users.size() > pos) {
            // Reached only when pos is inside the list; for larger positions the row is returned
            // showing whatever it held before.
            UserModel obj = users.get(pos);
            nameField.setText(obj.getProfileName().toUpperCase());

            if(obj.isOnline()) {
                onlineIcon.setImageResource(R.drawable.status_icon_online);
            } else {
                onlineIcon.setImageBitmap(null);
            }

            if(obj.isPremium()) {
                premiumIcon.setImageResource(R.drawable.status_icon_premium);
            } else if(obj.isOperator()) {
                premiumIcon.setImageResource(R.drawable.status_icon_chat_host);
            } else {
                premiumIcon.setImageBitmap(null);
            }

            // A path is built only when there is both a base URL and a large photo; otherwise a
            // placeholder is chosen directly.
            if(photoBaseUrl != null && obj.getPhotos().hasLargePhoto()) {
                avatarIcon.setImageBitmap(loadAvatar(photoBaseUrl + "/" + obj.getPhotos().getLarge(), obj.getGender()));
            } else {
                if(useMaleAvatar) avatarIcon.setImageBitmap(maleAvatar);
                else {
                    // A null gender shows the female placeholder, m in any case shows the male
                    // one, and any other value shows the female one.
                    if(obj.getGender() == null) avatarIcon.setImageBitmap(femaleAvatar);
                    else if(obj.getGender().equalsIgnoreCase("m")) avatarIcon.setImageBitmap(maleAvatar);
                    else avatarIcon.setImageBitmap(femaleAvatar);
                }
            }
        }

        return rowView;
    }

    @Override
    public void onFileCached(String fileName) {
        // Posted to the UI thread because notifyDataSetChanged must run there, whatever thread
        // reports the cached file.
        try
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDownloadProgress(String fileName, int readDataLength) {}

    @Override
    public void onFileError(String fileName, Exception e) {}
}
