/*
 * Collects stateless helpers that build intents for installing, removing, opening, rating and
 * sharing apps and files, each started through the private startActivity, so a missing handler is
 * skipped and a non-activity context still works. Files are handed out through the app's
 * FileProvider authority, package name plus .provider, with read access granted to the receiving
 * app. The one shared state is the static billingClient: getBillingClient must create it before
 * restorePurchases queries it, and the result is stored in AppPreferences.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClientImpl;

import java.io.File;
import java.util.ArrayList;

import app.files.AppPreferences;
import app.files2.FileUtils;
import e.a.a.a.d_2;
import e.a.a.a.s;

/**
 * Small helpers the screens share: resources, the install, uninstall, open, store and share
 * intents, the storage permission, and the purchase check through the billing client.
 */
public class AppInstallHelper {

    public static final String PREMIUM_PRODUCT = "premium";
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Shared by every screen; built from the application context, so it holds no activity.
     */
    public static d_2 billingClient;

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so no context is needed. Example: 16 dp at density 2.75
        // gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Uri getUri(Context context, File file) {
        // getUriForFile throws for a file outside the paths the provider is configured to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, new File(apkPath)), APK_MIME_TYPE);
        // The installer needs read access to the content URI, and NEW_TASK lets it start from any
        // context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(context, intent);
    }

    public static void deleteApp(Context context, String packageName) {
        // The system uninstall screen asks the user; the result is not returned to the caller.
        startActivity(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher activity gives null, and nothing is opened.
        if (intent != null) startActivity(context, intent);
    }

    public static void goToMarket(Context context, String packageName) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void shareApkVia(Context context, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(APK_MIME_TYPE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with its default title.
        startActivity(context, Intent.createChooser(intent, null));
    }

    public static void openFileWith(Context context, String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, new File(path)), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(intent, null));
    }

    /**
     * True when the storage permission is granted; otherwise asks for it with the request code,
     * and the answer reaches the activity's onRequestPermissionsResult.
     */
    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Creates the shared billing client once.
     */
    public static d_2 getBillingClient(Context context) {
        if (billingClient == null) billingClient = new BillingClientImpl(context.getApplicationContext());
        return billingClient;
    }

    public static void syncPurchases(AppCompatActivity activity) {
        restorePurchases(activity);
    }

    /**
     * Stores whether the premium product is among the client's purchases, where
     * AppPreferences.isProductPurchase reads it. A failed query changes nothing.
     */
    public static void restorePurchases(AppCompatActivity activity) {
        // billingClient must already exist, which a prior getBillingClient call ensures; the query
        // asks for in-app purchases.
        s.a_2 result = billingClient.queryPurchases("inapp");
        if (result.getResponseCode() != 0) return;
        boolean purchased = false;
        for (s purchase : result.getPurchasesList()) {
            // purchased only ever turns true, so one premium purchase among many is enough, and a
            // list without one stores false.
            if (PREMIUM_PRODUCT.equals(purchase.getSku())) purchased = true;
        }
        new AppPreferences(activity).setProductPurchase(purchased);
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs NEW_TASK; an activity context
        // keeps the new screen in its own task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app to handle the intent, the exception is caught and nothing happens.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
