/*
 * Builds the rows of a list of blocked users, each showing a rounded cached avatar, the profile
 * name, and online and premium markers. The constructor picks a default avatar from the stored
 * looking-for setting, builds one photo URL per user in list order and preloads them into its own
 * ImageCache. getView then reads users and imageUrls by the same position, and a gender map picks
 * each row's placeholder image. releaseImageCache clears that cache once the list is gone.
 */
package com.sellalin.playboytvchat.user_managment.blocked;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.filecache.ImageCache;
import com.sellalin.common.widget.CachedImageView;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for user info rows
 */
public class BlockedUsersAdapter extends BaseAdapter implements FileObjectListener {

    private Activity activity;
    private List<UserModel> users;
    private String photosPath;
    private ImageCache imageCache;
    /**
     * One entry per user, in the order users had at construction; an entry is null when that user
     * has no small photo or no photos path was given.
     */
    private List<String> imageUrls;

    /**
     * Placeholder for unknown or missing genders; loadImageUrls sets it in the constructor, before
     * any row can be drawn.
     */
    private int defaultAvatarRes;
    /**
     * Starts with the keys "m" and "f"; each unknown gender code is added on first lookup, mapped
     * to defaultAvatarRes.
     */
    private Map<String, Integer> avatarResByGender;

    /**
     * Creates a new {@link BlockedUsersAdapter}
     *
     * @param activity   Activity using the adapter
     * @param users      List of UserModel
     * @param photosPath The photos path
     */
    public BlockedUsersAdapter(Activity activity, List<UserModel> users, String photosPath) {
        this.activity = activity;
        this.users = users;
        this.photosPath = photosPath;
        this.imageCache = new ImageCache(true);
        initGenderAvatars();
        loadImageUrls();
    }

    public List<UserModel> getUsers() {
        return users;
    }

    private void initGenderAvatars() {
        avatarResByGender = new HashMap<String, Integer>();
        avatarResByGender.put("m", R.drawable.avatar_male_thumbnail);
        avatarResByGender.put("f", R.drawable.avatar_female_thumbnail);
    }

    /**
     * Returns the gender's placeholder, or defaultAvatarRes when gender is null or unmapped. For
     * example "x" is stored as defaultAvatarRes on its first lookup and read from the map
     * afterwards, and "M" counts as unmapped because the keys are case-sensitive.
     */
    private Integer getGenderAvatarRes(String gender) {
        Integer genderAvatar = null;
        if (gender != null) {
            genderAvatar = avatarResByGender.get(gender);
            if (genderAvatar == null) {
                // gender is not null but we couldn't retrieve the avatar... fall back to the default avatar
                avatarResByGender.put(gender, defaultAvatarRes);
                genderAvatar = defaultAvatarRes;
            }
        } else {
            // gender not found!
            genderAvatar = defaultAvatarRes;
        }
        return genderAvatar;
    }

    private void loadImageUrls() {
        // consider the looking for
        String lookingFor = BaseActivity.loadSettingsModel(activity).getLookingFor();
        // "male", "Male" or "MALE" picks the male placeholder; any other value picks the female
        // one.
        if (lookingFor.equalsIgnoreCase("male")) {
            defaultAvatarRes = R.drawable.avatar_male_thumbnail;
        } else {
            defaultAvatarRes = R.drawable.avatar_female_thumbnail;
        }

        imageUrls = new ArrayList<String>();
        for (UserModel user : users) {
            // if there is the small photo
            if (user.getPhotos().hasSmallPhoto() && photosPath != null) {
                // For example a photos path of "p" and a small photo name of "a.jpg" give
                // "p/a.jpg".
                imageUrls.add(photosPath + "/" + user.getPhotos().getSmall());
            } else {
                // A null entry keeps imageUrls aligned with users, so the same position indexes
                // both lists.
                imageUrls.add(null);
            }
        }

        Log.d("UserBlockAdapter", "load " + imageUrls.size() + " images");

        // preload the images
        imageCache.preload(imageUrls);
    }

    /**
     * Releases the underlying image cache
     */
    public void releaseImageCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    @Override
    public int getCount() {
        if (users != null) {
            return users.size();
        }
        return 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when there is no recycled row; a recycled row keeps its old views, so each
        // branch below sets every view explicitly.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.block_row, null);
        }
        LinearLayout statusLayout = (LinearLayout) row.findViewById(R.id.status_layout);
        // For a position past the end of users, the row is returned as it was inflated or
        // recycled.
        if (users.size() > position) {
            final UserModel user = users.get(position);

            // handle the user image
            CachedImageView imageView = (CachedImageView) row.findViewById(R.id.avatar);
            imageView.setImageCache(imageCache);
            imageView.setRounded(true);
            // The size check covers positions beyond the URL list built in the constructor; the
            // placeholder comes from the user's gender.
            if (imageUrls.size() > position) {
                imageView.loadImageWithPlaceholder(imageUrls.get(position), getGenderAvatarRes(user.getGender()), activity);
            }

            TextView profileNameText = (TextView) row.findViewById(R.id.profile_name);
            profileNameText.setText(user.getProfileName());
            UiUtils.setTextViewFont(activity, profileNameText, 2);

            // Operators get the host status bar with white text, other users the normal bar with
            // black text; both branches set both values because rows are recycled.
            if (user.isOperator()) {
                statusLayout.setBackgroundResource(R.drawable.status_bar_host);
                profileNameText.setTextColor(Color.WHITE);
            } else {
                statusLayout.setBackgroundResource(R.drawable.status_bar);
                profileNameText.setTextColor(Color.BLACK);
            }

            ImageView onlineView = (ImageView) row.findViewById(R.id.online);
            // A null or non-positive online value, such as 0, shows the offline icon.
            if (user.getOnline() != null && user.getOnline() > 0) {
                onlineView.setImageResource(R.drawable.status_icon_online);
            } else {
                onlineView.setImageResource(R.drawable.offline_icon);
            }

            ImageView takingCallsView = (ImageView) row.findViewById(R.id.taking_calls_icon);
            // Cleared on every row, so a recycled row never keeps an icon here.
            takingCallsView.setImageBitmap(null);

            ImageView premiumView = (ImageView) row.findViewById(R.id.premium);
            if (user.isPremium()) {
                premiumView.setImageResource(R.drawable.status_icon_premium);
            } else {
                premiumView.setImageBitmap(null);
            }

        }
        return row;
    }

    @Override
    public void onFileCached(String url) {

    }

    @Override
    public void onFileError(String url, Exception e) {

    }

    @Override
    public void onDownloadProgress(String url, int progress) {

    }
}
