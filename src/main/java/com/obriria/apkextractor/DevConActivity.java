/*
 * Shows a fixed contributions screen whose only behavior is coloring the system bars and toolbar
 * from saved preferences and closing on back or on the toolbar arrow.
 */
package com.obriria.apkextractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppInstallHelper;

public class DevConActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Back always closes this screen at once.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup failures are caught and ignored, leaving any later styling steps undone.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_dev_contributions);

            // Uses the same status_bar_color preference as DefaultFolderActivity, applied to both
            // system bars on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                getWindow().setStatusBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
                getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
            }

            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                toolbar.setTitle(getString(R.string.dev_contributions));
                toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.white));
                toolbar.setBackgroundColor(AppInstallHelper.getColor(this, pref.getInt("tool_bar_color", R.color.blue)));
                setSupportActionBar(toolbar);

                // Taps on this icon come back as android.R.id.home, which is handled below by
                // finishing.
                toolbar.setNavigationIcon(R.drawable.ic_back_white);
            }
        } catch (Throwable ignored) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
