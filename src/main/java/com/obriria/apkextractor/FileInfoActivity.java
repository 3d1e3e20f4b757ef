/*
 * Shows a details screen for one ApkObject passed in the intent extra "file_object": an icon, its
 * path, file name and size, plus package name, extension, version, install date and update date
 * when present. Colors come from shared preferences: the toolbar and system bars follow stored
 * color resource ids, field titles use the toolbar color, and dark_mode switches the page and card
 * backgrounds. Each optional row is hidden when its string is empty. The whole setup sits in one
 * catch-all, so a failure leaves the screen partly filled without crashing.
 */
package com.obriria.apkextractor;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppInstallHelper;

import object.ApkObject;

public class FileInfoActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_file_info);

            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Field titles reuse the toolbar color, so they follow the chosen theme color.
            int textColor = AppInstallHelper.getColor(this, pref.getInt("tool_bar_color", R.color.blue));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Both system bars take the stored status_bar_color resource id, blue status bar
                // by default, only on Lollipop and later, where these setters exist.
                getWindow().setStatusBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
                getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(getString(R.string.file_info));
                toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.white));
                toolbar.setBackgroundColor(AppInstallHelper.getColor(this, pref.getInt("tool_bar_color", R.color.blue)));
                setSupportActionBar(toolbar);
                // The navigation icon is set after the toolbar becomes the action bar; its click
                // is handled as android.R.id.home in onOptionsItemSelected.
                toolbar.setNavigationIcon(R.drawable.ic_back_white);
            }

            // Without extras nothing is filled, and the dark-mode backgrounds at the end of this
            // block are not applied either.
            if (getIntent() != null && getIntent().getExtras() != null) {
                ApkObject fileObject = getIntent().getParcelableExtra("file_object");
                if (fileObject != null) {
                    ImageView ivIcon = findViewById(R.id.ivIcon);
                    // Icon priority is folder, then zip, then xapk, then apk; any other file shows
                    // the drawable carried in fileObject.icon.
                    if (fileObject.isFolder) {
                        ivIcon.setImageResource(R.drawable.ic_folder_yellow);
                    } else {
                        if (fileObject.isZip) {
                            ivIcon.setImageResource(R.drawable.ic_zip_file);
                        } else {
                            if (fileObject.isXapk) {
                                ivIcon.setImageResource(R.drawable.ic_xapk_file);
                            } else {
                                if (fileObject.isApk) {
                                    // An APK with no package name gets the generic APK icon;
                                    // otherwise the icon comes from the installed package of that
                                    // name.
                                    if (fileObject.packageName.isEmpty()) {
                                        ivIcon.setImageResource(R.drawable.ic_apk_file);
                                    } else {
                                        PackageManager packageManager = getPackageManager();
                                        Drawable icon = null;
                                        try {
                                            // getApplicationInfo throws when no package of that
                                            // name is installed; the catch below then leaves icon
                                            // null, and the image view is cleared.
                                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(fileObject.packageName, 0);
                                            Resources apkResources = packageManager.getResourcesForApplication(applicationInfo);
                                            int rId = applicationInfo.icon;
                                            Bitmap decodedBitmap = null;
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // The first pass reads only the bounds, so the
                                                // sample size is chosen before any pixels are
                                                // decoded.
                                                options.inJustDecodeBounds = true;
                                                BitmapFactory.decodeResource(apkResources, rId, options);
                                                int height = options.outHeight;
                                                int width = options.outWidth;
                                                int inSampleSize = 1;
                                                // Example: a 512 x 512 icon halves to 256; 256/1 and
                                                // 256/2 stay at least 100, so inSampleSize goes 1,
                                                // 2, 4, and 256/4 = 64 stops the loop, giving a 128
                                                // x 128 decode. An icon of 100 x 100 or smaller
                                                // decodes at full size.
                                                if (height > 100 || width > 100) {
                                                    // Largest power of two that keeps both halved sides at least 100 px
                                                    int halfHeight = height / 2;
                                                    int halfWidth = width / 2;
                                                    while (halfHeight / inSampleSize >= 100 && halfWidth / inSampleSize >= 100) {
                                                        inSampleSize *= 2;
                                                    }
                                                }
                                                options.inSampleSize = inSampleSize;
                                                options.inJustDecodeBounds = false;
                                                decodedBitmap = BitmapFactory.decodeResource(apkResources, rId, options);
                                            } catch (Throwable ignored) {

                                            }
                                            // decodeResource returns null for resources it cannot
                                            // decode as a bitmap, and a decoding exception also
                                            // leaves null, so loadIcon supplies the icon in both
                                            // cases.
                                            if (decodedBitmap == null) {
                                                icon = applicationInfo.loadIcon(packageManager);
                                            } else {
                                                // The decoded bitmap is wrapped with this activity's
                                                // resources so it draws at the screen density.
                                                icon = new BitmapDrawable(getResources(), decodedBitmap);
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        ivIcon.setImageDrawable(icon);
                                    }
                                } else {
                                    ivIcon.setImageDrawable(fileObject.icon);
                                }
                            }
                        }
                    }
                    TextView tvNamePathTitle = findViewById(R.id.tvPathTitle);
                    tvNamePathTitle.setTextColor(textColor);
                    TextView tvNamePath = findViewById(R.id.tvPath);
                    tvNamePath.setText(fileObject.filePath);
                    LinearLayout llPackage = findViewById(R.id.llPackage);
                    TextView tvPackageName = findViewById(R.id.tvPackage);
                    TextView tvPackageTitle = findViewById(R.id.tvPackageTitle);
                    tvPackageTitle.setTextColor(textColor);
                    // The string fields packageName, extension, versionName, installedDate and updatedDate
                    // must be non-null. A null throws here, and the outer catch then skips the
                    // rest of the setup, including the background colors.
                    if (!fileObject.packageName.isEmpty()) {
                        tvPackageName.setText(fileObject.packageName);
                    } else {
                        llPackage.setVisibility(View.GONE);
                    }
                    TextView tvNameTitle = findViewById(R.id.tvFileNameTitle);
                    tvNameTitle.setTextColor(textColor);
                    tvNamePathTitle.setTextColor(textColor);
                    TextView tvNameFile = findViewById(R.id.tvFileName);
                    tvNameFile.setText(fileObject.fileName);
                    TextView tvNameTypeTitle = findViewById(R.id.tvExtensionTitle);
                    tvNameTypeTitle.setTextColor(textColor);
                    LinearLayout llExtension = findViewById(R.id.llExtension);
                    TextView tvNameExtension = findViewById(R.id.tvExtension);
                    if (!fileObject.extension.isEmpty()) {
                        tvNameExtension.setText(fileObject.extension);
                    } else {
                        llExtension.setVisibility(View.GONE);
                    }
                    TextView tvSizeTitle = findViewById(R.id.tvSizeTitle);
                    tvSizeTitle.setTextColor(textColor);
                    TextView tvSize = findViewById(R.id.tvSize);
                    tvSize.setText(fileObject.fileSize);
                    TextView tvVersionTitle = findViewById(R.id.tvVersionTitle);
                    tvVersionTitle.setTextColor(textColor);
                    LinearLayout llVersion = findViewById(R.id.llVersion);
                    TextView tvVersion = findViewById(R.id.tvVersion);
                    if (!fileObject.versionName.isEmpty()) {
                        tvVersion.setText(fileObject.versionName);
                    } else {
                        llVersion.setVisibility(View.GONE);
                    }
                    TextView tvInstalledTitle = findViewById(R.id.tvInstalledTitle);
                    tvInstalledTitle.setTextColor(textColor);
                    LinearLayout llInstalled = findViewById(R.id.llInstalled);
                    TextView tvInstalled = findViewById(R.id.tvInstalled);
                    if (!fileObject.installedDate.isEmpty()) {
                        tvInstalled.setText(fileObject.installedDate);
                    } else {
                        llInstalled.setVisibility(View.GONE);
                    }
                    TextView tvUpdatedTitle = findViewById(R.id.tvUpdatedTitle);
                    tvUpdatedTitle.setTextColor(textColor);
                    LinearLayout llUpdated = findViewById(R.id.llUpdated);
                    TextView tvUpdated = findViewById(R.id.tvUpdated);
                    if (!fileObject.updatedDate.isEmpty()) {
                        tvUpdated.setText(fileObject.updatedDate);
                    } else {
                        llUpdated.setVisibility(View.GONE);
                    }
                }
                LinearLayout llMain = findViewById(R.id.llMain);
                LinearLayout llCard = findViewById(R.id.llCard);
                int blackBackground = AppInstallHelper.getColor(this, R.color.black_background);
                int darkLight = AppInstallHelper.getColor(this, R.color.dark_light);
                int blackItem = AppInstallHelper.getColor(this, R.color.black_item);
                int white = AppInstallHelper.getColor(this, R.color.white);
                // With dark_mode on, the page gets the black background and the card the black
                // item color; light mode uses dark_light and white.
                if (pref.getBoolean("dark_mode", false)) {
                    llMain.setBackgroundColor(blackBackground);
                    llCard.setBackgroundColor(blackItem);
                } else {
                    llMain.setBackgroundColor(darkLight);
                    llCard.setBackgroundColor(white);
                }
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow arrives as android.R.id.home and closes the screen like the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
