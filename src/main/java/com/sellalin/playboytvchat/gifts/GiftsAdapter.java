/*
 * Lays out gifts two per list row, left and right. Each gift shows an icon, its upper-cased
 * description and its points, and reports clicks to a ProgressListener with its side and gift
 * index. Icons come from an in-memory map, then the file cache; otherwise they are queued for
 * download and a placeholder is shown. When a download finishes the adapter redraws, so the next
 * bind finds the file cached. setPhotosPath must be called before binding, because icon paths
 * start with it.
 */
package com.sellalin.playboytvchat.gifts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.ui.CircleImageView;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.xpandedlibrary.R;

import java.util.HashMap;
import java.util.List;

public class GiftsAdapter extends BaseAdapter implements FileObjectListener {
    private Activity activity = null;
    private List<GiftModel> gifts = null;
    private String photosPath = null;
    private ProgressListener listener = null;
    /**
     * Holds decoded bitmaps by path for the adapter's lifetime; entries are never removed.
     */
    private HashMap<String, Bitmap> bitmapCache = null;
    private Bitmap placeholderBitmap = null;

    public GiftsAdapter(Activity activity, List<GiftModel> gifts, ProgressListener listener) {
        this.activity = activity;
        this.gifts = gifts;
        this.listener = listener;
        bitmapCache = new HashMap<>();
        placeholderBitmap = BitmapFactory.decodeResource(this.activity.getResources(),
                R.drawable.gift_button_icon);
    }

    public List<GiftModel> getGifts() {
        return gifts;
    }

    public void setGifts(List<GiftModel> gifts) {
        this.gifts = gifts;
    }

    public void setPhotosPath(String photosPath) {
        this.photosPath = photosPath;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.gifts_row, null);
        // bind gift view on left
        int index = position << 1;
        // Row n holds gifts 2n and 2n+1, so row 2 binds indexes 4 and 5.
        View giftView = convertView.findViewById(R.id.gift_left);
        bindGift(giftView, gifts.get(index), index, true);
        // bind gift view on right
        giftView = convertView.findViewById(R.id.gift_right);
        // With an odd count the last row has no right gift. For 5 gifts, row 2 binds index 4 and
        // makes the right view INVISIBLE, which keeps its space.
        if (gifts.size() > index + 1) {
            giftView.setVisibility(View.VISIBLE);
            bindGift(giftView, gifts.get(index + 1), index + 1, false);
        } else
            giftView.setVisibility(View.INVISIBLE);
        return convertView;
    }

    private Bitmap loadBitmap(String path) {
        if (bitmapCache.containsKey(path))
            return bitmapCache.get(path);
        else if (FileObjectCache.getInstance().isCached(path)) {
            bitmapCache.put(path, FileObjectCache.getInstance().loadBitmap(path));
            return bitmapCache.get(path);
        } else {
            // The placeholder is not put into the map, so a later bind checks the file cache again
            // for this path.
            FileObjectCache.getInstance().enqueue(path, this, true);
            return placeholderBitmap;
        }
    }

    private void bindGift(View giftView, GiftModel gift, final int index, final boolean isLeft) {
        // For example, photosPath "p" and gift path "rose" give "p/rose.png".
        String thumbPath = photosPath + "/" + gift.getPath() + ".png";
        ((CircleImageView) giftView.findViewById(R.id.gift_icon)).setImageBitmap(loadBitmap(thumbPath));
        TextView title = giftView.findViewById(R.id.gift_name_text);
        UiUtils.setTextViewFont(activity, title, 1);
        title.setText(gift.getDescription().toUpperCase());
        title = giftView.findViewById(R.id.gift_points_text);
        UiUtils.setTextViewFont(activity, title, 0);
        title.setText(gift.getPoints() + " " + activity.getString(R.string.points));
        // The tag and the click report use the gift's index in the list, not the row position.
        giftView.setTag(new Integer(index));
        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (isLeft)
                        listener.onItemAction(R.id.gift_left, index);
                    else
                        listener.onItemAction(R.id.gift_right, index);
                }
            }
        });
    }

    @Override
    public int getCount() {
        // Rounds up: 5 gifts give (5+1)>>1 = 3 rows, and 4 gifts give 2.
        return (gifts.size() + 1) >> 1;
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public void onFileCached(String path) {
        // runOnUiThread keeps notifyDataSetChanged on the UI thread whichever thread the cache
        // calls back on. Every cached path triggers a full refresh.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadProgress(String guid, int progress) {
    }

    @Override
    public void onFileError(String guid, Exception exception) {
    }
}
