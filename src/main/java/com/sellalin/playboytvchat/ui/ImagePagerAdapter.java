/*
 * Supplies a ViewPager with one full-size ImageView per drawable id. instantiateItem builds the
 * page view, adds it to the container and returns that same view as the page key. Because the key
 * is the view, isViewFromObject compares by identity and destroyItem can detach the key directly.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pager of full-page images, one drawable resource per page (the welcome slides).
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Integer> drawableIds;
    private final Activity activity;

    public ImagePagerAdapter(Context context, List<Integer> drawableIds, Activity activity) {
        this.context = context;
        this.drawableIds = drawableIds;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null id list gives an empty pager instead of failing when the page count is asked for.
        return drawableIds != null ? drawableIds.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page view takes the activity's theme; resources come from the context.
        ImageView imageView = new ImageView(activity != null ? activity : context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER_CROP keeps the picture's aspect ratio, fills the whole page and trims whatever
        // overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(drawableIds.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view. The drawable id stays in the list, so the page can be built
        // again when the pager comes back to it.
        container.removeView((View) object);
    }
}
