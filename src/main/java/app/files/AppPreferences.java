/*
 * Wraps the app's private SharedPreferences with a getter and setter per setting, each getter
 * giving a default when its key is absent. Every instance opens the same file named after the
 * package, so a value written through one instance is read by all others. The setters use apply,
 * which writes to disk in the background.
 */
package app.files;

import android.content.Context;
import android.content.SharedPreferences;

import app.files2.FileUtils;

import com.obriria.apkextractor.R;

/**
 * The settings of the app, kept in the SharedPreferences named after the package. Colours are
 * stored as colour resource ids.
 */
public class AppPreferences {

    public SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isDarkMode() {
        return sharedPreferences.getBoolean("dark_mode", false);
    }

    public int getToolBarColor() {
        // Gives a colour resource id, not a colour value; callers resolve it, for example through
        // AppInstallHelper.getColor.
        return sharedPreferences.getInt("tool_bar_color", R.color.blue);
    }

    public int getPrimaryColor() {
        // The primary colour equals the toolbar colour; both read tool_bar_color.
        return getToolBarColor();
    }

    public int getPrimaryDarkColor() {
        return sharedPreferences.getInt("status_bar_color", R.color.blue_status_bar);
    }

    /**
     * The storage option of the APK folder chooser: R.id.rdInternal or R.id.rdRoot (the SD card).
     */
    public int getCheckedOrderId() {
        return sharedPreferences.getInt("checked_order_id", R.id.rdInternal);
    }

    public void setCheckedOrderId(int checkedId) {
        sharedPreferences.edit().putInt("checked_order_id", checkedId).apply();
    }

    public int getApkSort() {
        return sharedPreferences.getInt("get_apk_sort", R.id.rbDateNewest);
    }

    public String getFileExplorerPath() {
        // With no saved path, this and getApkPathFolder both fall back to
        // FileUtils.getApkPathFolder.
        return sharedPreferences.getString("file_explorer_path", FileUtils.getApkPathFolder());
    }

    public void setFileExplorerPath(String path) {
        sharedPreferences.edit().putString("file_explorer_path", path).apply();
    }

    public void setValueHomePath(int storageOption) {
        // The value is stored as given; nothing in this class reads value_home_path back.
        sharedPreferences.edit().putInt("value_home_path", storageOption).apply();
    }

    public String getApkPathFolder() {
        return sharedPreferences.getString("path", FileUtils.getApkPathFolder());
    }

    public void setApkPathFolder(String path) {
        sharedPreferences.edit().putString("path", path).apply();
    }

    /**
     * The extension of extracted APKs without its dot ("apk"); the key keeps it with the dot
     * (".apk"), as extraction reads it.
     */
    public String getApkExtension() {
        // Example: setApkExtension("xapk") stores ".xapk", and this gives "xapk" back by dropping
        // the first character.
        return sharedPreferences.getString("apk_extension", ".apk").substring(1);
    }

    public void setApkExtension(String extension) {
        sharedPreferences.edit().putString("apk_extension", "." + extension).apply();
    }

    /**
     * Whether the last query of the billing client found the premium product among the purchases.
     */
    public boolean isProductPurchase() {
        return sharedPreferences.getBoolean("product_purchase", false);
    }

    public void setProductPurchase(boolean purchased) {
        sharedPreferences.edit().putBoolean("product_purchase", purchased).apply();
    }
}
