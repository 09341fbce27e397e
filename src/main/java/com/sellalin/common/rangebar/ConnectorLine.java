/*
 * Draws one straight line at a fixed height between the horizontal centers of two thumbs, with a
 * paint whose stroke width is converted once, in the constructor, from density-independent pixels
 * to screen pixels.
 */
package com.sellalin.common.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class ConnectorLine {
    private final float strokeWidth;
    private final Paint paint;
    private final float y;

    ConnectorLine(Context context, float yCoord, float strokeWidth, int lineColor) {
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                strokeWidth, context.getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setAntiAlias(true);

        y = yCoord;
    }

    void drawConnector(Canvas canvas, RangeBarThumb left, RangeBarThumb right) {
        // The endpoints are read from the thumbs on every call, so the line follows wherever they
        // currently sit.
        canvas.drawLine(left.getCenterX(), this.y, right.getCenterX(), this.y, this.paint);
    }
}
