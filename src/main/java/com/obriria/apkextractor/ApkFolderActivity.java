/*
 * Screen that browses folders for APK files through ApkAdapter, colored from AppPreferences
 * dark-mode and primary-color settings. onCreate builds the views and gives the adapter its status
 * views. It wires refresh, ordering, filter and search listeners and requests storage permission
 * with code 1001. onRequestPermissionsResult reloads the current folder once that permission is
 * granted. Back collapses an expanded search first, then climbs folders through the adapter until
 * the root path, then finishes.
 */
package com.obriria.apkextractor;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import adapter.ApkAdapter;
import app.files.AppPreferences;
import app.util.AppInstallHelper;
import app.files2.FileUtils;

public class ApkFolderActivity extends AppCompatActivity {

    private SearchView searchView;
    /**
     * Read by onBackPressed to choose between collapsing the search view and folder navigation;
     * this class itself only resets it to false.
     */
    boolean searchExpanded;
    int searchMenuId;
    /**
     * Holds the folder state; back handling and the permission callback read the current and root
     * paths from it.
     */
    ApkAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk);

        // Used here for dark mode, ordering and colors; applyWindowColors and setupToolbar create
        // their own instances.
        AppPreferences prefs = new AppPreferences(getApplicationContext());

        searchMenuId = R.id.menu_search;

        applyWindowColors();

        setupToolbar();

        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        // Dark mode gives a black page with a brighter-black toolbar strip, light mode a white
        // page with a black strip.
        if (prefs.isDarkMode()){
            frameLayout.setBackgroundColor(AppInstallHelper.getColor(this, R.color.black));
        }else{
            frameLayout.setBackgroundColor(AppInstallHelper.getColor(this, R.color.white));
        }

        LinearLayout layoutToolbarApk = findViewById(R.id.layoutToolbarApk);
        if (prefs.isDarkMode()){
            layoutToolbarApk.setBackgroundColor(AppInstallHelper.getColor(this, R.color.black_bright));
        }else{
            layoutToolbarApk.setBackgroundColor(AppInstallHelper.getColor(this, R.color.black));
        }

        LinearLayout layoutNoApk = findViewById(R.id.layoutNoApk);
        LinearLayout layoutLoadApk = findViewById(R.id.layoutLoadApk);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // MULTIPLY tints the spinner drawable with the accent color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppInstallHelper.getColor(this, R.color.colorAccent), android.graphics.PorterDuff.Mode.MULTIPLY);

        TextView tvPathApk = findViewById(R.id.tvPathApk);
        ImageView ivParent = findViewById(R.id.ivIcoParent);

        // The empty-state, loading, path label and parent-icon views go only to the adapter; this
        // activity never touches them again.
        adapter = new ApkAdapter(this, layoutNoApk, layoutLoadApk, tvPathApk, ivParent);
        RecyclerView rvApk = findViewById(R.id.rvApk);
        rvApk.setLayoutManager(new LinearLayoutManager(this));
        rvApk.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_list_app);
        swipeRefreshLayout.setOnRefreshListener(new ApkRefreshListener(this, swipeRefreshLayout));

        RadioGroup rgOrder = findViewById(R.id.rgOrderApk);
        RadioButton rdRoot = findViewById(R.id.rdRoot);
        // Restores the saved order choice; the root option is hidden with INVISIBLE, which keeps
        // its space, when no SD card path is found.
        rgOrder.check(prefs.getCheckedOrderId());
        if (FileUtils.getSdCardPath(this) == null) {
            rdRoot.setVisibility(View.INVISIBLE);
        }else{
            rdRoot.setVisibility(View.VISIBLE);
        }
        rgOrder.setOnCheckedChangeListener(new OrderCheckedListener(this));


        LinearLayout bannerLayout = findViewById(R.id.layoutFilter);
        bannerLayout.setBackgroundColor(AppInstallHelper.getColor(this, prefs.getPrimaryColor()));
        // The colored filter strip shares this prefs instance with its click listener.
        bannerLayout.setOnClickListener(new FilterClickListener(this, prefs));

        // Request code 1001 must match the case in onRequestPermissionsResult, which reloads the
        // folder after a grant.
        AppInstallHelper.checkStoragePermission(this, 1001);
    }

    private void applyWindowColors(){
        // Status and navigation bar colors can only be set from Lollipop on, so older versions
        // keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AppPreferences prefs = new AppPreferences(this);
            getWindow().setStatusBarColor(AppInstallHelper.getColor(this, prefs.getPrimaryDarkColor()));
            getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, prefs.getPrimaryDarkColor()));
        }
    }

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.apkToolbarId);
        if(toolbar!=null){
            AppPreferences prefs = new AppPreferences(this);
            toolbar.setTitle(getString(R.string.txtTitleActivityApk));
            toolbar.setTitleTextColor(AppInstallHelper.getColor(this,R.color.white));
            toolbar.setBackgroundColor(AppInstallHelper.getColor(this,prefs.getPrimaryColor()));
            setSupportActionBar(toolbar);
            // With the support action bar set, taps on this arrow arrive as android.R.id.home,
            // which onOptionsItemSelected answers with finish.
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_compat, menu);

        MenuItem item = menu.findItem(R.id.menu_search);

        // A menu item without an action view yields null, and the styling and listeners are then
        // skipped.
        searchView =(SearchView)item.getActionView();
        if(searchView!=null) {
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setHintTextColor(getResources().getColor(R.color.white));

            try {
                // Reads the private "mSearchButton" field of the appcompat SearchView by reflection.
                // If the field is absent or not an ImageView, the catch leaves the default icon in
                // place.
                Field searchButtonField = SearchView.class.getDeclaredField("mSearchButton");
                searchButtonField.setAccessible(true);
                ImageView searchButton = (ImageView) searchButtonField.get(searchView);
                searchButton.setImageResource(R.drawable.ic_search_white_24px);
            }catch (Throwable ignored){}

            searchView.setOnSearchClickListener(new SearchClickListener(this));
            searchView.setOnQueryTextListener(new SearchQueryListener(this));

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (this.adapter == null) return;
            switch (requestCode) {
                case 1001:
                    // A cancelled request can deliver an empty array, and indexing it throws into
                    // the catch; after a grant the folder is reloaded and the SD card option
                    // rechecked.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.adapter.loadFolder(this.adapter.getCurrentPath());
                        RadioButton rdRoot = findViewById(R.id.rdRoot);
                        if (FileUtils.getSdCardPath(this) == null) {
                            rdRoot.setVisibility(View.INVISIBLE);
                        }else{
                            rdRoot.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }catch (Throwable ignored){}
    }

    @Override
    public void onBackPressed() {
        // Collapses the open search and clears its query without submitting it.
        if(searchExpanded) {
            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);
            searchExpanded = false;
        }else{
            if(this.adapter == null) finish();
            else if (!this.adapter.getCurrentPath().equals(this.adapter.getRootPath())) {
                this.adapter.goToParent();
            } else
                finish();
        }
    }


}
