/*
 * Scroll listener that asks the activity to search for the next page when the list nears its end.
 * The activity's previousTotal field holds the last seen item count, so a new request fires only
 * after the previous one has added rows.
 */
package com.raltetix.yoump34.listeners;

import android.widget.AbsListView;

import com.raltetix.yoump34.MainActivity;

public class EndlessScrollListener implements AbsListView.OnScrollListener {
	private MainActivity mainActivity;

	private int visibleThreshold = 1;
	private boolean loading = true;

	public EndlessScrollListener(MainActivity mainActivity){
		this.mainActivity = mainActivity;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > mainActivity.previousTotal) {
				loading = false;
				mainActivity.previousTotal = totalItemCount;
			}
		}
		// Example: with 20 items, 5 visible and the first visible at 14, 15 <= 15 triggers the
		// next page.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// load the next page of results in the background
			mainActivity.searchInBackground(true);
			loading = true;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
