package com.sellalin.playboytvchat.billing;

/**
 * A tap on a row or a button of a list row, reported by the list's adapter to its screen.
 */
public interface ProgressListener {

    /**
     * @param viewId the id of the view that was tapped (the row itself or one of its buttons)
     * @param position the row's position in the adapter
     */
    void onItemAction(int viewId, int position);
}
