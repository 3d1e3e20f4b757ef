/*
 * Builds the start screen with three RecyclerViews, one per adapter, on pages switched by the
 * rgLists radio group, and sends the search text to whichever list is visible. Other code asks for
 * work through the static fields: it sets a reload flag, and onResume refreshes that list once and
 * clears the flag. A granted storage permission reloads the APK list, and onCreate starts the
 * billing connection with a SyncBillingListener.
 */
package com.obriria.apkextractor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.callbacks.SyncBillingListener;
import app.explorer.ApkListAdapter;
import app.explorer.AppListAdapter;
import app.files2.PackageHelper;
import app.util.AppInstallHelper;

/**
 * The start: the APK files list and the installed user and system apps lists, one shown at a
 * time. The adapters and the shared progress bar are static so the tasks and the other screens can
 * refresh them; the reload flags ask for a refresh when this screen comes back.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static so code outside this activity can reach the adapters; each onCreate replaces them
     * with ones bound to the new activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static ApkListAdapter apkListAdapter;
    @SuppressLint("StaticFieldLeak")
    public static AppListAdapter appListAdapter, systemAppsAdapter;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    /**
     * Each flag is cleared before its refresh, so one request gives exactly one reload on the next
     * onResume.
     */
    public static boolean reloadApkFiles, reloadInstalledApps, reloadSystemApps;

    public RadioGroup rgLists;
    public SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);
        // All three adapters share one progress bar but have their own empty and loading views.
        apkListAdapter = new ApkListAdapter(this, progressBar, findViewById(R.id.emptyApk), findViewById(R.id.loadingApk));
        appListAdapter = new AppListAdapter(this, progressBar, findViewById(R.id.emptyUserApps),
                findViewById(R.id.loadingUserApps), PackageHelper.USER_APPS);
        systemAppsAdapter = new AppListAdapter(this, progressBar, findViewById(R.id.emptySystemApps),
                findViewById(R.id.loadingSystemApps), PackageHelper.SYSTEM_APPS);
        setList(R.id.rvApk, apkListAdapter);
        setList(R.id.rvUserApps, appListAdapter);
        setList(R.id.rvSystemApps, systemAppsAdapter);

        rgLists = findViewById(R.id.rgLists);
        // After a check change exactly one page is visible and the other two are GONE.
        rgLists.setOnCheckedChangeListener((group, checkedId) -> {
            findViewById(R.id.pageApk).setVisibility(checkedId == R.id.rbListApk ? View.VISIBLE : View.GONE);
            findViewById(R.id.pageUserApps).setVisibility(checkedId == R.id.rbListUserApps ? View.VISIBLE : View.GONE);
            findViewById(R.id.pageSystemApps).setVisibility(checkedId == R.id.rbListSystemApps ? View.VISIBLE : View.GONE);
            // The search text is applied again to the list just shown, since each adapter keeps
            // its own filter; searchView is null until the options menu is created.
            if (searchView != null) filter(searchView.getQuery().toString());
        });

        // getBillingClient creates the shared client on first use, so the connection starts on the
        // same client that restorePurchases later queries.
        AppInstallHelper.getBillingClient(this).startConnection(new SyncBillingListener(this));
    }

    private void setList(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Filters the list shown.
     */
    public void filter(String query) {
        // Example: with rbListSystemApps checked the query goes to systemAppsAdapter; any other
        // id, including -1 when nothing is checked, goes to the APK list.
        int checked = rgLists.getCheckedRadioButtonId();
        Filterable shown = checked == R.id.rbListUserApps ? appListAdapter
                : checked == R.id.rbListSystemApps ? systemAppsAdapter : apkListAdapter;
        // The adapter's Filter does the work off the main thread and publishes its results later.
        shown.getFilter().filter(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadApkFiles) {
            reloadApkFiles = false;
            apkListAdapter.refreshData();
        }
        if (reloadInstalledApps) {
            reloadInstalledApps = false;
            appListAdapter.refreshData();
        }
        if (reloadSystemApps) {
            reloadSystemApps = false;
            systemAppsAdapter.refreshData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is handled alike, and only the first result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            apkListAdapter.refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the submit to the SearchView's default handling; the list
                // was already filtered as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The list is filtered on every change of the text.
                filter(s);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_default_folder) {
            startActivity(new Intent(this, DefaultFolderActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_dev_con) {
            startActivity(new Intent(this, DevConActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
