/*
 * Mutable holder of one app's display data with no logic of its own. Formatted text fields sit
 * beside the raw numbers sizeBytes, installedTime and updatedTime, and selected marks the row in a
 * multi-selection.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * One installed app of the user or system apps list. Text fields start empty so the filter and
 * the sort can read them before the details are loaded.
 */
public class AppInfo {

    /**
     * Unlike the text fields below, packageName has no empty default; it is whatever the
     * constructor receives.
     */
    public String packageName;
    public String name = "";
    public String version = "";
    public String size = "";
    public String sourceDir = "";
    public String extractedPath = "";
    public String installedDate = "";
    public String updatedDate = "";
    public long sizeBytes, installedTime, updatedTime;
    public Drawable icon;
    public boolean selected;

    public AppInfo(String packageName, String name) {
        this.packageName = packageName;
        // This replaces the "" default, so a null argument makes name null again.
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getInstalled() {
        return installedDate;
    }

    public String getUpdated() {
        return updatedDate;
    }

    /**
     * Returns sourceDir, which stays "" until it is assigned.
     */
    public String getApkPath() {
        return sourceDir;
    }

    /**
     * The copy made by the extract task, or "" while the app has not been extracted.
     */
    public String getShareApkPath() {
        return extractedPath;
    }
}
