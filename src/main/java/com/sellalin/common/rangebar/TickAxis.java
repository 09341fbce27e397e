/*
 * Draws a horizontal axis with evenly spaced vertical ticks and maps a thumb's x position to the
 * nearest tick. The constructor turns the given tick count into a gap count and a spacing.
 * getIndex rounds a thumb's center to a tick index, and getPosition turns that index back into the
 * x of the tick, which lets a thumb snap into place.
 */
package com.sellalin.common.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class TickAxis {
    private final float startX;
    private final float endX;

    private final float centerY;
    private int segmentCount;
    private float tickSpacing;
    private final float tickHeight;
    private final float top;
    private final float bottom;
    private final Paint paint;

    TickAxis(Context context, float startX, float centerY, float length,
             int segmentCount, float tickHeight,
             float width, int lineColor) {

        this.startX = startX;
        this.endX = startX + length;

        this.centerY = centerY;
        // The argument counts ticks, so one less is the number of gaps between them: 5 ticks over
        // 400 px give 4 gaps of 100 px.
        this.segmentCount = segmentCount - 1;
        this.tickSpacing = length / (float) this.segmentCount;
        // Tick height is given in dp and converted here, while the stroke width passed as width
        // goes to the paint unconverted.
        this.tickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                tickHeight, context.getResources().getDisplayMetrics());
        this.top = this.centerY - (this.tickHeight / 2);
        this.bottom = this.centerY + (this.tickHeight / 2);

        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(width);
        paint.setAntiAlias(true);
    }

    void draw(Canvas canvas) {
        canvas.drawLine(this.startX, this.centerY, this.endX, this.centerY, this.paint);

        drawTicks(canvas);
    }

    float getStartX() {
        return this.startX;
    }

    float getEndX() {
        return this.endX;
    }

    float getPosition(RangeBarThumb thumb) {
        int index = this.getIndex(thumb);
        return this.startX + (index * this.tickSpacing);
    }

    int getIndex(RangeBarThumb thumb) {
        float x = thumb.getCenterX() - this.startX;
        // Adding half a gap before the int cast rounds to the nearest tick: with 100 px gaps, a
        // center 140 px from startX gives 190 / 100 = 1, and one at 160 px gives 210 / 100 = 2.
        return (int) ((x + (this.tickSpacing / 2f)) / this.tickSpacing);
    }

    private void drawTicks(Canvas canvas) {
        for (int i = 0; i < segmentCount; i++) {
            float x = this.startX + (i * this.tickSpacing);
            canvas.drawLine(x, this.top, x, this.bottom, this.paint);
        }
        // The last tick is drawn at endX itself, since the loop covers only the ticks before it.
        canvas.drawLine(this.endX, this.top, this.endX, this.bottom, this.paint);
    }
}
