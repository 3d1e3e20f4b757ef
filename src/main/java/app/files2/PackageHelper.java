/*
 * Every lookup goes through the context's PackageManager and is made afresh on each call, with
 * nothing cached. The time getters feed formatDate and the isNewApp and isUpdatedApp checks, which
 * treat 0 as an unknown time. getApps walks all installed applications and splits them by the
 * system flag.
 */
package app.files2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.AppInfo;

/**
 * Reads the details of installed packages and APK files from the package manager. A package that
 * is not installed gives "" for text, 0 for times and null for the icon.
 */
public class PackageHelper {

    public static final int USER_APPS = 0;
    public static final int SYSTEM_APPS = 1;
    // An app counts as new, or as updated, for a day after it was installed or updated.
    public static final long RECENT_TIME = DateUtils.DAY_IN_MILLIS;

    public Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * The installed user apps (USER_APPS) or system apps (SYSTEM_APPS). withNames also reads each
     * app's label; otherwise only the package name is set.
     */
    public ArrayList<AppInfo> getApps(int appType, boolean withNames) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // FLAG_SYSTEM alone decides the group, so each app lands in exactly one of the two
            // lists.
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Example: a system app with appType SYSTEM_APPS gives true == true and is added; any
            // appType other than SYSTEM_APPS selects the user apps.
            if (system == (appType == SYSTEM_APPS)) {
                // Without withNames the label is "" and loadLabel is not called for any app.
                apps.add(new AppInfo(info.packageName, withNames ? String.valueOf(info.loadLabel(pm)) : ""));
            }
        }
        return apps;
    }

    public String getAppName(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationInfo(packageName, 0).loadLabel(pm));
        } catch (Throwable e) {
            return "";
        }
    }

    public Drawable getIcon(String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Throwable e) {
            return null;
        }
    }

    public String getAppVersion(String packageName) {
        try {
            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return version == null ? "" : version;
        } catch (Throwable e) {
            return "";
        }
    }

    public String getAppSize(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // The size is that of the file at publicSourceDir, formatted by
            // FileUtils.fileSizeToMb.
            return FileUtils.fileSizeToMb(new File(info.publicSourceDir).length());
        } catch (Throwable e) {
            return "";
        }
    }

    public long getInstalledTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? 0 : info.firstInstallTime;
    }

    public long getUpdatedTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? 0 : info.lastUpdateTime;
    }

    public String getInstalledDate(String packageName) {
        return formatDate(getInstalledTime(packageName));
    }

    public String getUpdatedDate(String packageName) {
        return formatDate(getUpdatedTime(packageName));
    }

    public boolean isNewApp(long installedTime) {
        // Example: an app installed 3 hours ago is under DAY_IN_MILLIS (86,400,000 ms) old, so
        // true; a time of 0 gives false.
        return installedTime > 0 && System.currentTimeMillis() - installedTime < RECENT_TIME;
    }

    public boolean isUpdatedApp(long updatedTime) {
        return updatedTime > 0 && System.currentTimeMillis() - updatedTime < RECENT_TIME;
    }

    public String getPackageNameFromApkFile(String apkPath) {
        // Reads the package name from the APK file without installing it; a file that cannot be
        // parsed gives null and so "".
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? "" : info.packageName;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            return null;
        }
    }

    private String formatDate(long time) {
        // Uses the default locale's date style; a time of 0 gives "" rather than the epoch date.
        return time == 0 ? "" : DateFormat.getDateInstance().format(new Date(time));
    }
}
