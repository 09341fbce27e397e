package com.sellalin.playboytvchat.ui;

/**
 * Reports a tap on the view viewId of the item at position.
 */
public interface OnPositionActionListener {
	public void onItemAction(int viewId, int position);
}
