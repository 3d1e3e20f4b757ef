/*
 * Sends each change of the search text to the activity's adapter filter and marks the search as
 * open, the same flag SearchClickListener sets; a submit adds nothing beyond that.
 */
package com.obriria.apkextractor;

import androidx.appcompat.widget.SearchView;

/**
 * Search text of ApkFolderActivity: filters the folders shown on each change.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {

    private ApkFolderActivity activity;

    public SearchQueryListener(ApkFolderActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Filtering already happens on each text change
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Before the activity has built its adapter there is nothing to filter, and returning
        // false leaves the change to the SearchView's default handling.
        if (activity.adapter == null) {
            return false;
        }

        activity.searchExpanded = true;
        activity.adapter.filter(newText);

        return true;
    }
}
