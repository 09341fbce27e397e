/*
 * Callback contract receiving over-scroll events and scroll position changes from an
 * ObservableScrollView.
 */
package com.sellalin.playboytvchat.ui;

public interface ScrollListener
{
    public void onOverScrolled(int left, int top, boolean clampedX, boolean clampedY);
    public void onScrolled(ObservableScrollView who, int left, int top, int oldLeft, int oldTop);
}
