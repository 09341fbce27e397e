/*
 * Measures an image view with a copy of ImageView's adjust-view-bounds rules, and adds an optional
 * fixed size. The overridden setters keep copies of the max width, max height and adjust-bounds
 * flag that onMeasure reads. onMeasure derives a size from the drawable's natural size, the
 * padding and the measure specs, then keeps the drawable's aspect by shrinking height first and
 * width second. If both forced values are non-zero, they replace the measured size completely.
 */
package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class EnlargedImageView extends ImageView   {
    private boolean adjustBounds;

    /**
     * These limits are read only through resolveDimension, so they count only after setMaxWidth or
     * setMaxHeight has been called.
     */
    private int maxHeightLimit;
    private int maxWidthLimit;

    private int forcedWidth;
    private int forcedHeight;
    public int getForcedHeight() {
        return forcedHeight;
    }

    /**
     * This sets only the height; the forced size takes effect in onMeasure only when the width is
     * also non-zero, which only setForcedSize can arrange.
     */
    public void setForcedHeight(int forcedHeight) {
        this.forcedHeight = forcedHeight;
    }


    public void setForcedSize(int dw, int dh, int maxWidth, int maxHeight)
    {
        if(dw<maxWidth)
        {
            // Scales the height by the same factor as the width. A 200 x 100 drawable with a
            // maxWidth of 400 gives dh = (int)(2.0 * 100) = 200 and dw = 400.
            dh=((int)((float)((float)maxWidth/(float)dw)*(float)dh));
            dw=maxWidth;
        }
        else if(dw>maxWidth)
        {
            dh=((int)((float)((float)maxWidth/(float)dw)*(float)dh));
            dw=maxWidth;
        }
        else
        {
            dw=maxWidth;
        }
        this.forcedHeight=dw;
        this.forcedWidth=dh;

    }

    public EnlargedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        // The value is kept here as well, so onMeasure can decide whether the aspect ratio must be
        // kept.
        this.adjustBounds = adjustViewBounds;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidthLimit = maxWidth;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        this.maxHeightLimit = maxHeight;
    }

    private int drawableWidth;
    private int drawableHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no drawable, the fields keep the size of the previous drawable, and measuring goes
        // on with it.
        if (getDrawable() != null) {
            drawableWidth = getDrawable().getIntrinsicWidth();
            drawableHeight = getDrawable().getIntrinsicHeight();
        } else
            Log.e("EnlargedImageView", "getDrawable is NULL");

        // Stays 0 unless adjust-view-bounds is on; 0 skips the aspect correction later on.
        float desiredAspect = 0.0f;

        // Whether the view may resize in each direction
        boolean resizeWidth = false;
        boolean resizeHeight = false;

        final boolean adjustViewBounds = this.adjustBounds;

        // Drawable size used for measuring, at least 1 when a drawable is present
        int resizedViewWidth = 0;
        int resizedViewHeight = 0;

        if (drawableWidth > 0) {
            resizedViewWidth = drawableWidth <= 0 ? 1 : drawableWidth;
            resizedViewHeight = drawableHeight <= 0 ? 1 : drawableHeight;

            if (adjustViewBounds) {
                // Only a dimension whose spec is not EXACTLY may change to fit the drawable's
                // aspect.
                resizeWidth =
                        MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;
                resizeHeight =
                        MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;

                desiredAspect = resizedViewWidth / (float) resizedViewHeight;
            }
        }

        final int pleft = getPaddingLeft();
        final int pright = getPaddingRight();
        final int ptop = getPaddingTop();
        final int pbottom = getPaddingBottom();


        int widthSize;
        int heightSize;

        // Without resizing, resolveSize fits the drawable plus padding into each spec, and the
        // suggested minimum sets a lower bound.
        if (!resizeWidth && !resizeHeight) {
            /* If neither dimension may be resized, then we honor the drawables
             * size, but no less than the suggested minimum. */
            widthSize = Math.max(resizedViewWidth + pleft + pright, getSuggestedMinimumWidth());
            heightSize = Math.max(resizedViewHeight + ptop + pbottom, getSuggestedMinimumHeight());
            widthSize = resolveSize(widthSize, widthMeasureSpec);

            heightSize = resolveSize(heightSize, heightMeasureSpec);

        } else {
            /* If either of the dimensions may be resized, take the smallest
             * of the available sizes within the max limits. */
            widthSize = resolveDimension(resizedViewWidth + pleft + pright, maxWidthLimit,
                    widthMeasureSpec);

            heightSize = resolveDimension(resizedViewHeight + ptop + pbottom, maxHeightLimit,
                    heightMeasureSpec);

            /* The resolved width/height isn't satisfying, we need to flip
             * one of the base dimensions, check which one first. */
            if (desiredAspect != 0.0f) {
                // The aspect is measured on the content area, so padding does not change the
                // ratio.
                final float actualAspect = (widthSize - pleft - pright) /
                        (float) (heightSize - ptop - pbottom);

                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {

                    boolean done = false;

                    /* If the height may be resized, try adjusting it to the width. */
                    if (resizeHeight) {
                        // For example, a 400 x 200 drawable (aspect 2.0) with no padding, width
                        // EXACTLY 300, height AT_MOST 500 and maxHeight 1000 gives heightSize 200.
                        // That makes the actual aspect 1.5, and newHeight = 300 / 2.0 = 150
                        // replaces it.
                        final int newHeight = (int) (
                                (widthSize - pleft - pright) / desiredAspect) + ptop + pbottom;

                        if (newHeight <= heightSize) {
                            Log.d("EnlargedImageView", "height adjusted");
                            heightSize = newHeight;
                            done = true;
                        }
                    }

                    /* Otherwise, if the width may be resized, try adjusting it to the height. */
                    if (!done && resizeWidth) {
                        // The width is tried only if the height could not be fixed. Like the
                        // height, it may only shrink and never grows past the resolved size.
                        final int newWidth =
                                (int) (desiredAspect * (heightSize - ptop - pbottom)) + pleft + pright;
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                        }
                    }
                }
            }
        }

        Log.d("EnlargedImageView", "measured dim " + widthSize + " x " + heightSize);
        Log.d("EnlargedImageView", "fixed dim " + forcedWidth + " x " + forcedHeight);

        // Both forced values must be non-zero; otherwise the size computed above is used.
        if(forcedHeight!=0&&forcedWidth!=0)
            setMeasuredDimension(forcedWidth,forcedHeight);
        else
            setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * AT_MOST caps the content size by maxVal and the spec size, EXACTLY takes the spec size, and
     * UNSPECIFIED caps only by maxVal. A maxVal of 0 gives 0 in both capped modes.
     */
    private int resolveDimension(int defaultSize, int maxVal, int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        final int firstSize = MeasureSpec.getSize(measureSpec);

        int finalSize;

        switch (mode) {
            case MeasureSpec.AT_MOST:
                finalSize = Math.min(defaultSize, maxVal);
            /* Allow us to take smaller than firstSize if that's what
             * our content actually needs. */
                finalSize = Math.min(finalSize, firstSize);
                break;
            case MeasureSpec.EXACTLY:
                finalSize = firstSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                finalSize = Math.min(defaultSize, maxVal);
                break;
            default:
                finalSize = defaultSize;
        }

        return finalSize;
    }

}
