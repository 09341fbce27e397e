/*
 * Shows a ranked voting list where each row has the user's large photo, profile name, "#" rank, an
 * optional up or down change badge and a vote button. Photos come from an in-memory map, then the
 * shared disk cache, or are queued for download, with a female avatar bitmap shown meanwhile.
 * onFileCached rebinds rows on the UI thread once a file lands. Vote taps go to the
 * ProgressListener as the button id plus position, and setVoteHidden hides that button in every
 * row from the next bind.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;
import java.util.List;

public class VoteMonthAdapter extends BaseAdapter implements FileObjectListener {

  private List<UserModel> users;
  private Activity activity;
  private String baseUrl;
  private Bitmap defaultAvatar;
  private HashMap<String, Bitmap> photoCache;
  private ProgressListener voteListener;
  /**
   * Read on every bind, so changing it takes effect when rows are next rebound.
   */
  private boolean voteHidden;

  public VoteMonthAdapter(Activity activity, List<UserModel> users, String baseUrl,
      ProgressListener voteListener) {
    this.activity = activity;
    this.users = users;
    this.baseUrl = baseUrl;
    this.voteListener = voteListener;
    defaultAvatar =
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_female_thumbnail);
    photoCache = new HashMap<String, Bitmap>();
  }

  public void setVoteHidden(boolean voteHidden) {
    this.voteHidden = voteHidden;
  }

  public List<UserModel> getUsers() {
    return users;
  }

  @Override
  public int getCount() {
    if (users != null) {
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

  /**
   * Same memory, disk, queue order as the other adapters, returning defaultAvatar when the file is
   * not cached yet. A disk decode is stored even if null, and a stored entry is returned as is
   * from then on.
   */
  private Bitmap loadPhoto(final String fullUrl) {
    if (photoCache.containsKey(fullUrl)) {
      return photoCache.get(fullUrl);
    } else {
      if (FileObjectCache.getInstance().isCached(fullUrl)) {
        photoCache.put(fullUrl, FileObjectCache.getInstance().loadBitmap(fullUrl));
        return photoCache.get(fullUrl);
      } else {
        FileObjectCache.getInstance().enqueue(fullUrl, this, false);
      }
    }

    return defaultAvatar;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LinearLayout row;
    if (convertView == null) {
      row =
          (LinearLayout) activity.getLayoutInflater().inflate(R.layout.vote_month_row, null);
    } else {
      row = (LinearLayout) convertView;
    }

    ImageView img = (ImageView) row.findViewById(R.id.vote_month_img);
    TextView name = (TextView) row.findViewById(R.id.vote_month_profilename);
    TextView rankingText = (TextView) row.findViewById(R.id.vote_month_ranking_text);
    LinearLayout rankingLayout = (LinearLayout) row.findViewById(R.id.vote_month_ranking_layout);
    ImageView rankingImg = (ImageView) row.findViewById(R.id.vote_month_ranking_img);
    TextView rankingChange = (TextView) row.findViewById(R.id.vote_month_ranking_change_text);

    Button btnVote = (Button) row.findViewById(R.id.vote_month_btn_vote);

    // Visibility is set both ways on every bind because cells are recycled.
    if (voteHidden) {
      btnVote.setVisibility(View.GONE);
    } else {
      btnVote.setVisibility(View.VISIBLE);
    }

    UiUtils.setTextViewFont(activity, name, 2);
    UiUtils.setTextViewFont(activity, rankingText, 1);
    UiUtils.setTextViewFont(activity, rankingChange, 0);
    UiUtils.setTextViewFont(activity, btnVote, 1);

    // Positions past the end of the list leave a recycled row's previous content in place.
    if (users.size() > position) {
      UserModel user = users.get(position);
      Bitmap userImg;

      // Only the large photo is used; with no baseUrl or no large photo the default avatar is
      // shown.
      if (baseUrl != null) {
        if (user.getPhotos().hasLargePhoto()) {
          userImg = loadPhoto(baseUrl + "/" + user.getPhotos().getLarge());

          img.setImageBitmap(userImg);
        } else {

          img.setImageBitmap(defaultAvatar);
        }
      } else {
        img.setImageBitmap(defaultAvatar);
      }

      name.setText(user.getProfileName().toUpperCase());
      rankingText.setText("#" + user.getVotingRanking());

      // Change above 0 shows the up arrow with a plus; 0 or below shows the down arrow with the
      // value as is. Example: 3 gives "+3", -2 gives "-2", 0 gives "0" with the down arrow.
      if (user.hasVotingChange()) {
        rankingLayout.setVisibility(View.VISIBLE);

        if (user.getVotingChange() > 0) {
          rankingImg.setImageResource(R.drawable.chart_position_up);
          rankingChange.setText("+" + user.getVotingChange());
        } else {
          rankingImg.setImageResource(R.drawable.chart_position_down);
          rankingChange.setText("" + user.getVotingChange());
        }
      } else {
        rankingLayout.setVisibility(View.GONE);
      }

      btnVote.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (voteListener != null) {
            voteListener.onItemAction(R.id.vote_month_btn_vote, position);
          }
        }
      });
    }

    return row;
  }

  /**
   * The adapter must be notified on the UI thread, so the refresh is posted through the activity.
   */
  @Override
  public void onFileCached(String url) {
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }

  @Override
  public void onDownloadProgress(String url, int progress) {
  }

  @Override
  public void onFileError(String url, Exception e) {
  }

  /**
   * Has no body, so calling it leaves photoCache and defaultAvatar as they are.
   */
  public void releaseResources() {
  }
}
