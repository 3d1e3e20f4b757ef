/*
 * Sets the activity's searchExpanded flag on each click of the search button and keeps no other
 * state; SearchQueryListener sets the same flag whenever the search text changes.
 */
package com.obriria.apkextractor;

import android.view.View;

/**
 * Search button of ApkFolderActivity: marks the search as open, so back closes it first.
 */
public class SearchClickListener implements View.OnClickListener {

    private ApkFolderActivity activity;

    public SearchClickListener(ApkFolderActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.searchExpanded = true;
    }
}
