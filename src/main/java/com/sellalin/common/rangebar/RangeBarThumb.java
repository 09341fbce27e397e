/*
 * Draws one thumb of a range bar, either as a pair of bitmaps or as a filled circle, and answers
 * touch hit tests around its position. The constructor fixes the mode, the sizes and the vertical
 * center. The owner then moves the thumb with setCenterX, switches it with press and release, and
 * calls draw, which picks the pressed or normal look from that flag.
 */
package com.sellalin.common.rangebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class RangeBarThumb {

    private final Bitmap normalBitmap, pressedBitmap;
    private final float normalHalfWidth, normalHalfHeight, pressedHalfWidth, pressedHalfHeight;
    private final float centerY, touchRadius;
    private float centerX;
    private boolean pressed = false;
    private Paint pressedPaint;
    private Paint normalPaint;
    private boolean bitmapMode;
    private float radius;
    private int pressedColor;
    private int normalColor;

    RangeBarThumb(Context context, float centerY, int normalColor, int pressedColor, float radius, int normalBitmap, int pressedBitmap) {

        Resources resources = context.getResources();
        this.normalBitmap = BitmapFactory.decodeResource(resources, normalBitmap);
        this.pressedBitmap = BitmapFactory.decodeResource(resources, pressedBitmap);
        // Bitmap mode needs all three of radius, normalColor and pressedColor to be -1. Any other
        // value switches to circle mode, where each remaining -1 is replaced by a default: a 14 dp
        // radius or a fixed color.
        if (radius == -1 && normalColor == -1 && pressedColor == -1) {
            bitmapMode = true;
        } else {
            bitmapMode = false;
            // The radius arrives in dp and is converted to pixels, so drawCircle uses device
            // pixels.
            if (radius == -1)
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        14.0f, resources.getDisplayMetrics());
            else
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        radius, resources.getDisplayMetrics());
            if (normalColor == -1)
                this.normalColor = -13388315;
            else
                this.normalColor = normalColor;
            if (pressedColor == -1)
                this.pressedColor = -13388315;
            else
                this.pressedColor = pressedColor;
            normalPaint = new Paint();
            normalPaint.setColor(this.normalColor);
            normalPaint.setAntiAlias(true);
            pressedPaint = new Paint();
            pressedPaint.setColor(this.pressedColor);
            pressedPaint.setAntiAlias(true);
        }

        // Both bitmaps are decoded and measured in either mode, so both resource ids must decode
        // to a bitmap.
        this.normalHalfWidth = this.normalBitmap.getWidth() / 2f;
        this.normalHalfHeight = this.normalBitmap.getHeight() / 2f;
        this.pressedHalfWidth = this.pressedBitmap.getWidth() / 2f;
        this.pressedHalfHeight = this.pressedBitmap.getHeight() / 2f;
        // The hit area is at least 24 dp. The radius argument is cut to whole dp first, so radius
        // 30.7 gives 30 dp and -1 gives 24 dp.
        this.touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (int) Math.max(24.0f, radius), resources.getDisplayMetrics());

        // The thumb starts with its left bitmap edge at x = 0 until setCenterX moves it.
        centerX = this.normalHalfWidth;
        this.centerY = centerY;
    }

    float getNormalHalfWidth() {
        return normalHalfWidth;
    }

    void setCenterX(float x) {
        centerX = x;
    }

    float getCenterX() {
        return centerX;
    }

    boolean isPressed() {
        return pressed;
    }

    void press() {
        pressed = true;
    }

    void release() {
        pressed = false;
    }

    /**
     * The hit area is a square, not a circle: a touch 20 px right of and 20 px above the center is
     * inside when touchRadius is 24 px.
     */
    boolean contains(float x, float y) {
        return Math.abs(x - centerX) <= touchRadius && Math.abs(y - centerY) <= touchRadius;
    }

    void draw(Canvas canvas) {
        if (bitmapMode) {

            // Each bitmap is offset by its own half size, so both are centered on the same point
            // even if their sizes differ.
            Bitmap bitmap = (pressed) ? pressedBitmap : normalBitmap;
            if (pressed) {
                canvas.drawBitmap(bitmap, centerX - pressedHalfWidth, centerY - pressedHalfHeight, null);
            } else {
                canvas.drawBitmap(bitmap, centerX - normalHalfWidth, centerY - normalHalfHeight, null);
            }
        } else {
            if (pressed)
                canvas.drawCircle(centerX, centerY, radius, pressedPaint);
            else
                canvas.drawCircle(centerX, centerY, radius, normalPaint);

        }
    }

}
