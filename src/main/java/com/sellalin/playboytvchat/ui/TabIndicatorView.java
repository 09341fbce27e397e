/*
 * Draws a coloured bar under the selected child of a row of tab views. As the pager reports a
 * fractional scroll offset, the bar slides and blends toward the next tab. The owner feeds
 * position and offset through onViewPagerPageChanged, and each setter invalidates so onDraw
 * repaints with the latest state. Colours come from a custom colorizer when one is set, and
 * otherwise from a default one that cycles through a colour array.
 */
package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout
{
    private final int defaultBottomBorderColor;

    private final Paint selectedIndicatorPaint;
    private final Paint bottomBorderPaint;

    private SlidingTabLayout.TabColorizer tabColorizer;
    private final DefaultTabColorizer defaultColorizer;

    private final int selectedIndicatorThickness;
    private final int bottomBorderThickness;

    private int selectedPosition;
    private float selectionOffset;

    TabIndicatorView(Context context) {
        this (context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and without this the indicator would never be
        // painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // Theme foreground colour with alpha 38 out of 255, about 15% opacity.
        defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte)38);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(new int[]{0xFF33B5E5});

        // Zero dp times any density is zero, so the bottom border rectangle spans from height to
        // height.
        bottomBorderThickness = (int)(0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // Three dp converted to pixels, for example 6 px at a density of 2.0.
        selectedIndicatorThickness = (int)(3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer)
    {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors)
    {
        // Clearing the custom colorizer makes onDraw fall back to the default one with these
        // colours.
        tabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset)
    {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if(childCount > 0) {
            // selectedPosition must be a valid child index here, because getChildAt returns null
            // for an out-of-range index.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The last tab has no neighbour, so no interpolation happens there even with a
            // positive offset.
            if(selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                // blendColors returns its first argument at ratio 1, so the colour moves toward
                // the next tab's colour as the offset grows.
                if(color != nextColor) { color = blendColors(nextColor, color, selectionOffset); }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation: with an offset of 0.25, a current left of 0 and a next
                // left of 200, left becomes 50.
                left = (int)(selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int)(selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) { return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)); }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend, 0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Channels are truncated and the result is fully opaque; blending red 255 with 0 at ratio
        // 0.5 gives 127.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Default TabColorizer's that simply loops through the colours
     */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer
    {
        private int[] indicatorColors;

        /**
         * Wraps around the array, so with three colours position 4 uses index 1; the array must
         * hold at least one colour.
         */
        @Override
        public final int getIndicatorColor(int position) { return indicatorColors[position % indicatorColors.length]; }

        void setIndicatorColors(int... colors) { indicatorColors = colors; }
    }
}
