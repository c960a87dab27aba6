package com.welletix.user.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the user scrolls a list to within a few rows of its end, once
 * for each time the list has grown.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /** Rows left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is asked for until rows first appear. The first onLoadMore then gets
     * page 1.
     */
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // The list was emptied (a refresh): start over from the first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for new rows, while a shorter non-empty list may ask at once.
            loading = totalItemCount == 0;
        }
        // The list grew since the last request, so that page has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // For example, with 20 rows: last visible position 15 gives 15 + 5 > 20, which is false;
        // at 16 the next page is asked for.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // If that page adds no rows, loading stays true and no further page is asked for.
            loading = true;
        }
    }

    /** Loads the given page; totalItemsCount is the number of rows shown so far. */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
