/*
 * Handles the pull-to-refresh gesture by listing the adapter's current folder again from disk,
 * then stopping the spinner; the adapter keeps its search text through the reload.
 */
package com.obriria.apkextractor;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe refresh of ApkFolderActivity: lists the current folder again.
 */
public class ApkRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private ApkFolderActivity activity;
    private SwipeRefreshLayout swipeRefreshLayout;

    public ApkRefreshListener(ApkFolderActivity activity, SwipeRefreshLayout swipeRefreshLayout) {

        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onRefresh() {

        // With no adapter yet, the gesture only stops the spinner.
        if (activity.adapter != null) {
            activity.adapter.loadFolder(activity.adapter.getCurrentPath());
        }

        // The folder is listed at once, so the spinner stops here
        swipeRefreshLayout.setRefreshing(false);
    }
}
