/*
 * Used only through its constructor, which calls AppInstallHelper.checkStoragePermission with the
 * given activity and request code 1001; the object keeps no state.
 */
package setup;

import android.app.Activity;

import app.util.AppInstallHelper;

/**
 * Setup every screen of the extracted APKs needs before its content is set: the storage access
 * that creating the APK folder and listing its files rely on.
 */
public class ActivitySetup {

    public ActivitySetup(Activity activity) {

        // Request the storage permission. The screen reloads in onResume, so the list fills once
        // the request dialog closes with the access granted.
        AppInstallHelper.checkStoragePermission(activity, 1001);
    }
}
