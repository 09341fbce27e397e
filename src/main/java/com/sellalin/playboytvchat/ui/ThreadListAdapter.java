/*
 * Binds chat threads to RecyclerView rows laid out by chat_row, one row per ThreadModel. A row
 * shows the thread target's avatar, online, host and premium markers, upper-cased profile name,
 * the date and flattened body of the thread's first message, and the new-message count. A tap is
 * reported to the ProgressListener with the chat_row id and the position. Avatars come from
 * loadAvatar, which checks the in-memory map, then FileObjectCache, and otherwise enqueues a
 * download with this adapter as listener and shows the default bitmap. onFileCached then rebinds
 * the whole list on the UI thread, so the next bind finds the file cached.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.user_managment.chat.MessageModel;
import com.sellalin.playboytvchat.user_managment.chat.MessagesModel;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;
import java.util.List;

public class ThreadListAdapter extends RecyclerView.Adapter implements FileObjectListener {
    
    private String userId = null;
    private Activity activity = null;
    private List<ThreadModel> threads = null;
    private ProgressListener listener = null;
    /**
     * Decoded avatars keyed by full photo URL; nothing in this class removes or recycles them.
     */
    private HashMap<String, Bitmap> bitmapCache = null;
    private MessagesModel messagesModel = null;
    /**
     * Decoded once at construction; loadAvatar returns it while a download is pending.
     */
    private Bitmap defaultAvatar = null;
    
    public ThreadListAdapter(Activity activity, List<ThreadModel> threads, ProgressListener listener, String userId) {
        this.activity = activity;
        this.threads = threads;
        this.listener = listener;
        this.userId = userId;
        messagesModel = ApplicationModel.getInstance().getMessagesModel();
        bitmapCache = new HashMap<String,Bitmap>();
        defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_unisex);
    }
    
    public List<ThreadModel> getThreads() {
        return threads;
    }

    public void setThreads(List<ThreadModel> threads) {
        // Replaces the list reference and redraws every row.
        this.threads = threads;
        notifyDataSetChanged();     
    }

    @Override
    public int getItemCount() {
        return ( threads!=null ? threads.size() : 0 );
    }
    
    /**
     * Memory map first, then the file cache (decoded and stored), else enqueue a download and
     * return defaultAvatar; so for a non-null URL the result is null only if the stored decode was
     * null.
     */
    private Bitmap loadAvatar(String url) {
        if(bitmapCache.containsKey(url))
            return bitmapCache.get(url);
        else if(FileObjectCache.getInstance().isCached(url)) {
            bitmapCache.put(url, FileObjectCache.getInstance().loadBitmap(url));
            return bitmapCache.get(url);
        } else {
            FileObjectCache.getInstance().enqueue(url, this, true);
        }
        return defaultAvatar;
    }
    
    /**
     * Joins the messages model's photo path and the user's small photo name with a slash, path P
     * and name N giving "P/N"; null when the user, photos, or small name is missing or empty.
     */
    private String getSmallPhotoUrl(UserModel userModel) {
        String photoUrl = null;
        if(userModel != null && userModel.getPhotos() != null && userModel.getPhotos().getSmall() != null &&
                userModel.getPhotos().getSmall().length() > 0)
            photoUrl = messagesModel.getPhotosPath() + "/" + userModel.getPhotos().getSmall();
        return photoUrl;
    }
    
    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_row, viewGroup, false);
        // Only inflation and view lookup happen here; all per-thread data is set in
        // onBindViewHolder.
        return new ThreadViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ThreadViewHolder viewHolder = (ThreadViewHolder)holder;
        // Positions past the current list size are skipped, leaving the holder unchanged.
        if(threads.size() > position) {
            ThreadModel model = threads.get(position);
            List<MessageModel> message = model.getList();
            // Threads without messages return early, so the row keeps whatever the holder last
            // displayed.
            if(message.size() == 0) {
                Log.e("FragmentChatAdapter", "onBindViewHolder: message.size() *********** " + position);
                return;
            }
            // The first message in the thread's list is the one previewed.
            MessageModel msg = message.get(0);
            UserModel user = model.getTarget();

            // A message counts as sent when its folder is exactly "outbox"; this picks the date
            // label and colour below.
            boolean outbox = msg.getFolder() != null && msg.getFolder().equals("outbox");
            Bitmap avatarPic = null;
            String avatarUrl = getSmallPhotoUrl(user);
            if(avatarUrl != null)
                avatarPic = loadAvatar(avatarUrl);

            // Because loadAvatar returns defaultAvatar while downloading, the fallbacks below are
            // reached mainly when there is no photo URL; large screens always get the male
            // thumbnail, others pick by gender "m" (any case), and a missing user gets the unisex
            // thumbnail.
            if(avatarPic != null) {
                viewHolder.avatar.setImageBitmap(avatarPic);
            } else if(avatarPic == null && user != null) {
                if (BaseActivity.isLargeScreen(activity)) {
                    viewHolder.avatar.setImageResource(R.drawable.avatar_male_thumbnail);
                }else if (user.getGender().equalsIgnoreCase("m")) {
                    viewHolder.avatar.setImageResource(R.drawable.avatar_male_thumbnail);
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.avatar_female_thumbnail);
                }
            } else {
                viewHolder.avatar.setImageResource(R.drawable.thumbnail_unisex);
            }

            boolean showOnline = false;
            if(user != null) {
                // Online when the user's online value is present and above zero.
                if (user.getOnline() != null && user.getOnline() > 0)
                    showOnline = true;
            }
            if(showOnline){
                viewHolder.onlineIcon.setImageResource(R.drawable.status_icon_online);
                viewHolder.onlineIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.onlineIcon.setVisibility(View.GONE);
            }
            boolean showHostIcon = false;
            if(user != null) {
                showHostIcon = user.isOperator();
            }
            if(showHostIcon){
                viewHolder.hostIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hostIcon.setVisibility(View.GONE);
            }
            // taking calls indicator is always cleared
            viewHolder.takingCallsIcon.setImageBitmap(null);
            boolean showPremiumIcon = false;
            if(user != null) {
                showPremiumIcon = user.isPremium();
            }
            if(showPremiumIcon){
                viewHolder.premiumIcon.setImageResource(R.drawable.status_icon_premium);
                viewHolder.premiumIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.premiumIcon.setVisibility(View.GONE);
            }
            if(user == null) {
                // A missing target user shows the localized "unknown" text, upper-cased like real
                // names.
                viewHolder.profileName.setText(this.activity.getText(R.string.unknown).toString().toUpperCase());
            } else {
                viewHolder.profileName.setText(user.getProfileName().toUpperCase());
            }
            // Reset on every bind so a recycled row carries no old background.
            viewHolder.statusLayout.setBackgroundResource(R.drawable.empty);

            if(msg.getDate() != null) {
                // Sent messages read "Sent: <date>" in blue, received ones "Received <date>" in
                // black, both formatted by DateUtils with style 4.
                if(outbox) {
                    viewHolder.dateText.setText(activity.getString(R.string.sent) + ": " + DateUtils.instance.formatDate(activity, msg.getDate(), 4));
                    viewHolder.dateText.setTextColor(activity.getResources().getColor(R.color.points_blue));
                } else {
                    viewHolder.dateText.setText(activity.getString(R.string.received) + " " + DateUtils.instance.formatDate(activity, msg.getDate(), 4));
                    viewHolder.dateText.setTextColor(activity.getResources().getColor(R.color.black));
                }
            } else {
                viewHolder.dateText.setText(R.string.unknown);
            }
            if(msg.getBody() != null) {
                // CRLF pairs are replaced before lone LFs so each becomes one space, e.g.
                // "hi\r\nthere" shows as "hi there"; the result is wrapped in double quotes.
                String body = msg.getBody().replaceAll("\r\n", " ").replaceAll("\n", " ");
                viewHolder.subjectText.setText("\"" + body + "\"");
            }
            else {
                viewHolder.subjectText.setText(null);
            }

            // The unread icon is hidden on every bind; the count shows in unreadText only when the
            // thread has more than zero new messages.
            viewHolder.unreadIcon.setVisibility(View.GONE);
            int unread = 0;
            if(model.getNewMessages() != null)
                unread = model.getNewMessages();
            if(model.getNewMessages() != null && model.getNewMessages() > 0){
                viewHolder.unreadText.setVisibility(View.VISIBLE);
                viewHolder.unreadText.setText(model.getNewMessages().toString());
            }
            else {
                viewHolder.unreadText.setVisibility(View.GONE);
            }

            // The click listener captures the position at bind time and reports it with the
            // chat_row id.
            viewHolder.chatRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onItemAction(R.id.chat_row, position);
                }
            });
        }
    }

    /**
     * Inner class so its constructor can reach the adapter's activity to set fonts; views are
     * looked up once per created row.
     */
    class ThreadViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final ImageView onlineIcon;
        final ImageView hostIcon;
        final ImageView takingCallsIcon;
        final ImageView premiumIcon;
        final TextView profileName;
        final LinearLayout statusLayout;
        final TextView dateText;
        final TextView subjectText;
        final ImageView unreadIcon;
        final TextView unreadText;
        final RelativeLayout chatRow;

        ThreadViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView)itemView.findViewById(R.id.avatar);
            onlineIcon = (ImageView)itemView.findViewById(R.id.online);
            hostIcon = (ImageView)itemView.findViewById(R.id.host_icon);
            takingCallsIcon = (ImageView)itemView.findViewById(R.id.taking_calls_icon);
            premiumIcon = (ImageView)itemView.findViewById(R.id.premium);
            profileName = (TextView)itemView.findViewById(R.id.profile_name);
            statusLayout = (LinearLayout)itemView.findViewById(R.id.status_layout);
            dateText = (TextView)itemView.findViewById(R.id.date);
            subjectText = (TextView)itemView.findViewById(R.id.subject);
            unreadIcon = (ImageView)itemView.findViewById(R.id.unread_icon);
            unreadText = (TextView)itemView.findViewById(R.id.unread_text);
            chatRow = (RelativeLayout)itemView.findViewById(R.id.chat_row);
            // The name uses font style 2 and the date and preview use style 0, as UiUtils defines
            // them.
            UiUtils.setTextViewFont(activity, profileName, 2);
            UiUtils.setTextViewFont(activity, dateText, 0);
            UiUtils.setTextViewFont(activity, subjectText, 0);
        }
    }
    
    /**
     * Refreshes every row whatever URL finished; rebinding calls loadAvatar, which now finds the
     * file cached, and any exception from posting is printed.
     */
    @Override
    public void onFileCached(String url) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDownloadProgress(String url, int progress) {}
    
    @Override
    public void onFileError(String url, Exception fe) {}
}
