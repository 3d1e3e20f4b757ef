/*
 * Reacts to a change of the storage option in the folder chooser: it saves the new choice, then
 * restarts the listing at the root that choice gives.
 */
package com.obriria.apkextractor;

import android.widget.RadioGroup;

import app.files.AppPreferences;

/**
 * Order radio group of ApkFolderActivity: saves the checked option and lists the root path it
 * gives.
 */
public class OrderCheckedListener implements RadioGroup.OnCheckedChangeListener {

    private ApkFolderActivity activity;

    public OrderCheckedListener(ApkFolderActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Save the option before the adapter reads the root path from it
        new AppPreferences(activity).setCheckedOrderId(checkedId);

        if (activity.adapter != null) {
            // getRootPath falls back to the internal storage when rdRoot is chosen but no SD card
            // is found.
            activity.adapter.loadFolder(activity.adapter.getRootPath());
        }
    }
}
