package com.sellalin.playboytvchat.ui;

/**
 * Reports an action, identified by actionId, on the item at pos.
 */
public interface OnPositionActionListener {
	public void onItemAction(int pos, int actionId);
}
