package com.sellalin.playboytvchat.ui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/*
 * Scroll listener that requests the next page when the list nears its end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int threshold = 5; // start loading when X items away from end
	private int currentPage = 0;
	private int previousTotal = 0; // The total number of items in the dataset after the last load
	private boolean loading = true; // True if we are still waiting for the last
									// set of data to load.
	// The offset of the first page to start loading - commonly used when data
	// is already loaded.
	private int startingPage = 0;
	/**
	 * Returns the largest of the per-span last positions, or 0 for an empty array. For example,
	 * {7, 9, 8} gives 9.
	 */
	public int getLastPosition(int[] lastPositions) {
		 int last = 0;
		 for(int i = 0; i < lastPositions.length; i++) {
			 if(i == 0) {
				 last = lastPositions[i];
			 }else if(lastPositions[i] > last) {
				 last = lastPositions[i];
			 }
		 }
		 return last;
	 }
	RecyclerView.LayoutManager layoutManager;

	public EndlessScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}


	// This happens many times a second during a scroll, so be wary of the code you place here.
	// We are given a few useful parameters to help us work out if we need to load some more data,
	// but first we check if we are waiting for the previous load to finish. 
	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int lastVisibleItemPosition = 0;
		int totalItemCount = layoutManager.getItemCount();		
		if (layoutManager instanceof StaggeredGridLayoutManager) {
			int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
			// get maximum element within the list
			lastVisibleItemPosition = getLastPosition(lastVisibleItemPositions);
		} else if (layoutManager instanceof GridLayoutManager) {
			lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof LinearLayoutManager) {
			lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
		}
		// If the total item count dropped below the previous one, assume the
		// list is invalidated and should be reset back to initial state
		if (totalItemCount < previousTotal) {
			this.currentPage = this.startingPage;
			this.previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				// With an empty list, the next non-zero count is treated as a finished load rather
				// than a reason to load more.
				this.loading = true;
			}
		}
		// If it's still loading, we check to see if the dataset count has
		// changed, if so we can conclude it has finished loading.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// If it isn't currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch the data.
		if (!loading && (lastVisibleItemPosition + threshold) > totalItemCount) {
			// Incremented before the call, so the first request is for startingPage + 1.
			currentPage++;
			onLoadMore(currentPage, totalItemCount, view);
			// Blocks further requests until the item count grows past previousTotal.
			loading = true;
		}
	}

	// Call this method whenever performing new searches
	public void reset() {
		// Zeroing previousTotal lets the first non-empty count end the loading state.
		this.currentPage = this.startingPage;
		this.previousTotal = 0;
		this.loading = true;
	}

	// Defines the process for actually loading more data based on page
	public abstract void onLoadMore(int page, int totalItemsCount,
			RecyclerView view);

}
