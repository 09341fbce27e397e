/*
 * Renders flash chat entries in a RecyclerView, one row per entry showing the sender, the
 * formatted creation date and a status mark. Each row's style comes from the entry's viewed flag
 * and whether the signed-in user sent it. Tapping a row passes the row layout id and position to
 * the supplied ProgressListener. The signed-in user's id is read once, at construction.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.utils.DateUtils;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class FlashChatAdapter extends RecyclerView.Adapter<FlashChatAdapter.FlashChatViewHolder> {

	private Activity activity;
	private List<FlashChatModel> flashChats;
	public List<FlashChatModel> getFlashChats() {
		return flashChats;
	}


	/**
	 * Swaps only the list reference; the RecyclerView shows the new rows once the adapter is
	 * notified.
	 */
	public void setFlashChats(List<FlashChatModel> flashChats) {
		this.flashChats = flashChats;
	}

    /**
     * Stays 0 when nobody was logged in at construction; the sent branch in onBindViewHolder also
     * requires a non-zero id, so then no row is shown as sent.
     */
    private long currentUserId;
    private ProgressListener listener;

	public FlashChatAdapter(Activity activity, List<FlashChatModel> flashChats, ProgressListener listener) {
	        this.activity = activity;
        	this.flashChats = flashChats;
        	this.listener = listener;

            if(ApplicationModel.getInstance().getLoginModel().isLoggedIn())
              currentUserId = ApplicationModel.getInstance().getLoginModel().getUserModel().getId();
	}

	/**
	 * Looks up the row's views and applies fonts once per holder, so rebinding a recycled holder
	 * only changes text and backgrounds.
	 */
	class FlashChatViewHolder extends RecyclerView.ViewHolder {
		final LinearLayout rowLayout;
        final TextView usernameText;
        final TextView dateText;
        final TextView newMarkText;

        FlashChatViewHolder(View v) {
            super(v);
            rowLayout = v.findViewById(R.id.flashchat_row_layout);
            usernameText = v.findViewById(R.id.flashchat_username);
            dateText = v.findViewById(R.id.flashchat_date);
            newMarkText = v.findViewById(R.id.flashchat_new_mark);
            UiUtils.setTextViewFont(activity, usernameText, 2);
            UiUtils.setTextViewFont(activity, dateText, 0);
            UiUtils.setTextViewFont(activity, newMarkText, 0);
		}
	}

	@Override
	public FlashChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.flash_chat_row, parent, false);
		FlashChatViewHolder vh = new FlashChatViewHolder(view);
		return vh;
	}

	@Override
	public void onBindViewHolder(FlashChatViewHolder holder, int position) {
		if (flashChats.size() > 0) {
			final FlashChatModel f = flashChats.get(position);
			holder.usernameText.setText(f.getSender());
			String postedDate = DateUtils.instance.formatDate(activity, f.getCreateDate(), 4);
			holder.dateText.setText(postedDate);
			
			// Viewed is checked first, so a viewed entry sent by the current user shows the viewed
			// mark, not the sent one. Every branch sets the row background, mark background and
			// mark text, so a recycled holder keeps nothing from its previous entry.
			if(f.hasBeenViewed()) {
				holder.rowLayout.setBackgroundResource(R.drawable.flashchat_viewed_bg);
				holder.newMarkText.setBackgroundResource(R.drawable.empty);
				holder.newMarkText.setText(R.string.viewed_mark);
			}else if(f.getSenderId()==currentUserId && currentUserId!=0){
                holder.rowLayout.setBackgroundResource(R.drawable.flashchat_viewed_bg);
                holder.newMarkText.setBackgroundResource(R.drawable.empty);
                holder.newMarkText.setText(R.string.sent_mark);
            }
			else {
				holder.rowLayout.setBackgroundResource(R.drawable.flashchat_new_bg);
				holder.newMarkText.setBackgroundResource(R.drawable.slide_menu_alert_highlight);
				holder.newMarkText.setText(R.string.new_mark);
			}
			
			// The listener gets the position captured when this row was bound, together with the
			// row layout id; with a null listener taps do nothing.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null) {
						listener.onItemAction(R.id.flashchat_row_layout, position);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		if (flashChats != null) {
			return flashChats.size();
		}
		return 0;
	}
}
