/*
 * Binds a list of MessageModel items to chat rows for a ListView, showing the list in reverse
 * order. Each row is styled as a sent bubble (folder "outbox") or a received bubble with the
 * user's avatar. The row then shows buttons or a photo preview for its attachments, and every tap
 * is forwarded to the ThreadActionListener. Avatars come from an in-memory map backed by
 * FileObjectCache, with a default image while a download is pending. getItem and getItemId give no
 * real data, so callers learn about taps only through the listener.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.model.AttachmentModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the message thread view
 * Bound to the list of messages
 */

public class MessageThreadAdapter extends BaseAdapter implements FileObjectListener {
    private Activity activity = null;
    private MessagesModel messagesModel = null;
    private UserModel user = null;
    private List<MessageModel> messages = null;
    /**
     * Decoded avatars keyed by URL; entries are only ever added, in loadImage.
     */
    private HashMap<String, Bitmap> bitmapCache = null;
    private Bitmap defaultBitmap;

    private int layoutMode = 2;
    private ThreadActionListener listener;

    public MessageThreadAdapter(Activity activity, ThreadActionListener listener, List<MessageModel> messages, MessagesModel messagesModel, UserModel user) {
        this.activity = activity;
        this.listener = listener;
        this.messages = messages;
        this.messagesModel = messagesModel;
        this.user = user;

        bitmapCache = new HashMap<String, Bitmap>();

        defaultBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.default_unisex);

        if (Build.VERSION.SDK_INT < 23) {
            layoutMode = 4;
        }
    }

    /**
     * Replaces the list reference and redraws; a null list makes getCount return 0.
     */
    public void setMessages(List<MessageModel> messages){
        this.messages = messages;
        this.notifyDataSetChanged();
    }

    /**
     * Looks in memory first, then the file cache (decoding into memory), and otherwise queues a
     * download and returns the default bitmap. The real image appears only when a later getView
     * call finds it in the file cache.
     */
    private Bitmap loadImage(String url) {
        if(bitmapCache.containsKey(url))
            return bitmapCache.get(url);
        else {
            if(FileObjectCache.getInstance().isCached(url)) {
                Log.d("MessageThreadAdapter", "url is cached but not loaded on memory");
                bitmapCache.put(url, FileObjectCache.getInstance().loadBitmap(url));
                return bitmapCache.get(url);
            }
            else {
                FileObjectCache.getInstance().enqueue(url,this,true);
                return defaultBitmap;
            }
        }
    }
    @Override
    public int getCount() {
        if(messages!=null)
            return messages.size();
        else
            return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        View result = null;

        LinearLayout messageRow;
        // Reuses the recycled row when given one, which is why every visibility, gravity and
        // listener below is set again on each bind.
        if (view == null) {
            messageRow = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.message_row, parent, false);
        }
        else {
            messageRow = (LinearLayout)view;
        }

        TextView textView = (TextView) messageRow.findViewById(R.id.date_text);
        TextView bodyTextView = (TextView) messageRow.findViewById(R.id.body_text);

        final LinearLayout messageRowLayout = (LinearLayout) messageRow.findViewById(R.id.message_row);
        LinearLayout messageLayout = (LinearLayout) messageRow.findViewById(R.id.message_layout);
        LinearLayout messageBodyLayout = (LinearLayout) messageRow.findViewById(R.id.message_body_layout);
        final CircleImageView thumbmailView = (CircleImageView) messageRow.findViewById(R.id.from_thumbnail);

        UiUtils.setTextViewFont(activity, textView, Typeface.NORMAL);
        UiUtils.setTextViewFont(activity, bodyTextView, Typeface.NORMAL);

        RelativeLayout photoLayout = messageRow.findViewById(R.id.message_row_attachment_preview_photo_layout);
        final ImageView photoView = (ImageView) messageRow.findViewById(R.id.message_row_attachment_preview_photo);

        if (messages != null && position < messages.size())
        {
            // get the item
            messageLayout.setVisibility(View.VISIBLE);

            // Positions run from the end of the list: with 5 messages, position 0 shows index 4
            // and position 4 shows index 0.
            MessageModel item = messages.get(messages.size() - position - 1);

            // Only folder "outbox" counts as sent; a null or any other folder is drawn as
            // received.
            boolean isSentMessage = (item.getFolder() != null && item.getFolder().equals("outbox"));

            if (isSentMessage) {
                messageBodyLayout.setBackgroundResource(R.drawable.chat_bubble_sent);
                messageRowLayout.setGravity(Gravity.RIGHT);
                messageLayout.setGravity(Gravity.RIGHT);
                bodyTextView.setTextColor(activity.getResources().getColor(R.color.white));

                textView.setGravity(Gravity.RIGHT);
                bodyTextView.setGravity(Gravity.RIGHT);

                // The avatar's click listener is cleared too, so a recycled row from a received
                // message doesn't keep its handler.
                thumbmailView.setVisibility(View.GONE);
                thumbmailView.setOnClickListener(null);
                messageRow.setGravity(Gravity.RIGHT);

            } else {
                messageBodyLayout.setBackgroundResource(R.drawable.chat_bubble_receive);
                messageRowLayout.setGravity(Gravity.LEFT);
                messageLayout.setGravity(Gravity.LEFT);

                textView.setGravity(Gravity.LEFT);
                bodyTextView.setGravity(Gravity.LEFT);
                bodyTextView.setTextColor(activity.getResources().getColor(R.color.black));
                // change the thumbnail position
                thumbmailView.setVisibility(View.VISIBLE);

                // Every received message shows the adapter's user photo, built as photosPath + "/"
                // + small photo name; if no user or no photo name is present, the default image is
                // shown.
                if (user != null && user.getPhotos().getSmall() != null && user.getPhotos().getSmall().length() > 0) {
                    // this could be null
                    String url = messagesModel.getPhotosPath() + "/" + user.getPhotos().getSmall();
                    thumbmailView.setImageBitmap(loadImage(url));
                } else {
                    thumbmailView.setImageBitmap(defaultBitmap);
                }
                thumbmailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onRegistered();
                    }
                });
                messageRow.setGravity(Gravity.LEFT);
            }

            // set the text
            textView.setText(DateUtils.INSTANCE.formatDate(activity, item.getDate(), 4));
            bodyTextView.setText(item.getBody());

            // finally the attachment
            Button giftButton = (Button)messageRow.findViewById(R.id.gift_attachment_button);
            Button avButton = (Button)messageRow.findViewById(R.id.av_attachment_button);

            // All attachment controls start hidden on each bind; only attachments of this message
            // make them visible again.
            giftButton.setVisibility(View.GONE);
            avButton.setVisibility(View.GONE);

            photoLayout.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);

            boolean isOperator = false;
            // Stays false when no user is set; it affects the download URL and the video callback.
            if(user!=null)
                isOperator = user.isOperator();

            // gather attachments
            for (AttachmentModel file : item.getList()) {
                final String url = file.getDownloadUrl(messagesModel, isOperator);
                Log.e("MessageThreadAdapter", "Attachment url: " + url);

            // Types are matched ignoring case, and any other type shows nothing. Audio and video
            // share one button and photos share one view, so with several of these the last one
            // processed decides the icon, text, image and click handler.
            if(file.getType().equalsIgnoreCase("gift")) {
                giftButton.setVisibility(View.VISIBLE);

                giftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null)
                            listener.onGiftClicked(isSentMessage,url);
                    }
                });

            } else if(file.getType().equalsIgnoreCase("audio")) {
                avButton.setVisibility(View.VISIBLE);
                avButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_msg_attach_audio, 0, 0, 0);
                avButton.setText(R.string.play_audio);

                avButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null)
                            listener.onAudioClicked(isSentMessage,file,url);
                    }
                });

            } else if(file.getType().equalsIgnoreCase("video")) {
                avButton.setVisibility(View.VISIBLE);
                avButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_msg_attach_video, 0, 0, 0);
                avButton.setText(R.string.play_video);

                // isOperator is reassigned above, so it isn't effectively final and needs this
                // final copy for the anonymous listener.
                final boolean finalIsOperator = isOperator;
                avButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // play the video
                        if(listener!=null)
                            listener.onVideoClicked(isSentMessage,file,finalIsOperator);
                    }
                });

            } else if (file.getType().equalsIgnoreCase("photo")) {
                // The preview is loaded from the download URL by Glide straight into the recycled
                // ImageView.
                photoLayout.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);

                // set the thumbnail
                Glide.with(activity).load(url)
                        .apply(new RequestOptions())
                        .into(photoView);

                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onPhotoClicked(isSentMessage, file, url);
                    }
                });
            }
        }

            result = messageRow;
        }

        // Null when the position is outside the current list, for example when messages is null.
        return result;
    }

    /**
     * Download callbacks do nothing; a finished avatar shows only after the row is bound again.
     */
    @Override
    public void onFileCached(String url) {

    }

    @Override
    public void onDownloadProgress(String url, int pos) {

    }

    @Override
    public void onFileError(String url, Exception e) {

    }

    /**
     * Always null, and getItemId always 0, so item lookups by position carry no message data.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
