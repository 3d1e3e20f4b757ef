/*
 * Saves the folder the chooser is showing under the path key that AppPreferences.getApkPathFolder
 * reads, then closes the chooser screen.
 */
package com.obriria.apkextractor;

import android.view.View;

import app.files.AppPreferences;

/**
 * Banner of ApkFolderActivity: takes the folder shown as the APK folder and closes the screen.
 */
public class FilterClickListener implements View.OnClickListener {

    private ApkFolderActivity activity;
    private AppPreferences prefs;

    public FilterClickListener(ApkFolderActivity activity, AppPreferences prefs) {

        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {

        // Without an adapter nothing is saved, but the screen still closes.
        if (activity.adapter != null) {
            prefs.setApkPathFolder(activity.adapter.getCurrentPath());
        }

        activity.finish();
    }
}
