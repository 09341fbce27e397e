/*
 * Interface with two no-argument hooks marking the start and the end of a browse.
 */
package com.sellalin.playboytvchat.browse;

public interface BrowseCallback {

	void onBrowseStart();

	void onBrowseEnd();

}
