package com.sellalin.playboytvchat.seekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Two-thumb range bar: the served org.florescu RangeSeekBar, with its change listener under this
 * class, so that a listener is handed this bar as written in the callers.
 */
public class RangeSeekBar<T extends Number> extends org.florescu.android.rangeseekbar.RangeSeekBar<T> {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener<T> listener) {
        if (listener == null) {
            super.setOnRangeSeekBarChangeListener(null);
        } else {
            super.setOnRangeSeekBarChangeListener(
                    (bar, minValue, maxValue) -> listener.onRangeSeekBarValuesChanged(this, minValue, maxValue));
        }
    }
}
