/*
 * Shows a list of APKs that ApkLoaderTask loads into ApkListAdapter, and lets the user select,
 * delete, share or install them through a contextual action mode. A click with no action mode open
 * starts one. Later clicks toggle items and keep selectedCount and the mode's title in step with
 * the adapter, and clearing the last selection ends the mode. A toolbar SearchView filters the
 * adapter, and searchActive makes Back close the search before it closes the screen. The toolbar,
 * the APK folder and the list are set up at creation and again on every resume.
 */
package com.obriria.apkextractor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import setup.ActivitySetup;

import app.util.AppInstallHelper;
import tools.ApkLoaderTask;

import adapters.ApkListAdapter;
import app.files2.FileUtils;
import app.files.AppPreferences;

public class ApkExtractedActivity extends AppCompatActivity {

    private LinearLayout folderLayout;
    private ListView apkListView;
    private ApkListAdapter apkAdapter;
    private ActionMode actionMode;
    private SearchView searchView;
    private AppPreferences settings;

    /**
     * True while the search view is open or being typed in; handleBack reads it to choose between
     * collapsing the search and finishing the screen.
     */
    private boolean searchActive = false;
    /**
     * What the next check-all press does: true selects every item, false clears them. It flips
     * after each press and goes back to true when the action mode ends.
     */
    private boolean allSelected = true;
    /**
     * Starts at 1 because an action mode only opens from a click that selects one item;
     * onDestroyActionMode restores this value for the next mode.
     */
    private int selectedCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init setup the class
        new ActivitySetup(this);

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppInstallHelper.getColor(this, R.color.black));
        }

        // Get settings
        settings = new AppPreferences(this);

        // Create Apk Folder
        FileUtils.createApkFolder(settings.getApkPathFolder());


        // The layout must be set before setupToolbar and the findViewById calls below, because
        // they look their views up in it.
        setContentView(R.layout.activity_apk_extracted);

        // Setup the toolbar
        setupToolbar();

        apkListView = findViewById(R.id.listViewApk);
        folderLayout = findViewById(R.id.linearFolder);

        // The adapter is created before loadApks because the loader task is handed this adapter to
        // fill.
        apkAdapter = new ApkListAdapter(this, R.layout.custom_apk_adapter);
        loadApks(true);

        apkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // With a mode open, a click toggles the item, and its new state decides whether
                // the count rises or falls. For example, with 2 selected, clicking one of them
                // leaves 1.
                if (actionMode != null) {
                    apkAdapter.selectItem(position);

                    if (apkAdapter.isSelectedItem(position)) {

                        selectedCount++;

                        actionMode.setTitle(selectedCount + " " + getString(R.string.selected));

                    } else {

                        selectedCount--;

                        actionMode.setTitle(selectedCount + " " + getString(R.string.selected));
                    }

                    // Deselecting the last item ends the mode, and onDestroyActionMode then clears
                    // selections and resets the counters.
                    if (!apkAdapter.anyItemsHasSelected()) {
                        actionMode.finish();
                    }

                } else {

                    // On the first click the mode opens with the clicked item selected.
                    // selectedCount already holds 1 from its initial or reset value, so the title
                    // shows a count of 1.
                    actionMode = startSupportActionMode(actionModeCallback);
                    view.setSelected(true);
                    apkAdapter.selectItem(position);
                    actionMode.setTitle(selectedCount + " " + getString(R.string.selected));
                }
            }
        });
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            // The title comes from FileUtils.getFolderName and is set again on every resume,
            // because onResume calls this method too.
            toolbar.setTitle(FileUtils.getFolderName(this));
            toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.black));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Set back button image
            toolbar.setNavigationIcon(R.mipmap.ic_back);
        }
    }

    /**
     * Each call starts a new ApkLoaderTask on the shared AsyncTask thread pool, so loading runs
     * off the main thread. Both callers pass true for isStartup.
     */
    private void loadApks(boolean isStartup) {

        ApkLoaderTask task = new ApkLoaderTask(this, apkAdapter, apkListView, isStartup);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Overridding the transition animation
        overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
    }

    @Override
    protected void onResume() {
        // Toolbar, APK folder and list are refreshed each time the screen returns to the front,
        // not only when it is first created.
        super.onResume();

        // Setup the toolbar
        setupToolbar();

        if (settings != null) {

            // Create Apk Folder
            FileUtils.createApkFolder(settings.getApkPathFolder());
        }

        loadApks(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu for this activity
        getMenuInflater().inflate(R.menu.menu_apk, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_widget);
        searchView = (SearchView) searchItem.getActionView();

        // Tapping the search icon marks search as active before any text is typed, so the next
        // Back collapses the search instead of leaving.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchActive = true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering has already
                // happened as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filters on every text change. Before the adapter exists, returning false reports
                // the change as unhandled.
                if (apkAdapter != null) {

                    searchActive = true;
                    apkAdapter.filter(newText);

                } else {

                    return false;
                }

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                handleBack();
                return true;

            case R.id.action_information:

                openInformation();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /*
    Handle the click events on back button
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /*
    Handle back
     */
    private void handleBack() {

        // An open search is collapsed and emptied first, so leaving a searched list takes two Back
        // presses. setQuery with an empty string calls onQueryTextChange, which sets searchActive
        // to true again, so the flag is cleared only after that call.
        if (searchActive) {

            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);
            searchActive = false;

        } else {

            // overridePendingTransition is called right after finish so the closing animation
            // applies to this exit.
            finish();

            // Overridding the transition animation
            overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
        }
    }

    /*
    Callback for context action mode button
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_apk, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.action_delete:

                    // After the selected items are removed, the empty-folder view is updated from
                    // the new count, and then the mode is closed.
                    apkAdapter.deleteSelectedItems();

                    // Show folder if is empty
                    updateFolderVisibility();

                    // Destroy action mode
                    actionMode.finish();

                    return true;

                case R.id.action_share:

                    apkAdapter.shareSelectedItems();

                    // Destroy action mode
                    mode.finish();

                    return true;

                case R.id.action_install:

                    apkAdapter.installSelectedApk();

                    // Destroy action mode
                    mode.finish();

                    return true;

                case R.id.action_check_all:

                    // Alternates between select-all and clear-all. On a list of 5, the first press
                    // selects all and shows 5; the second clears them and shows 0.
                    apkAdapter.selectAllItems(allSelected);

                    if (allSelected) {

                        selectedCount = apkAdapter.getCount();
                        actionMode.setTitle(selectedCount + " " + getString(R.string.selected));

                    } else {

                        selectedCount = 0;
                        actionMode.setTitle(selectedCount + " " + getString(R.string.selected));
                    }

                    allSelected = !allSelected;

                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clears every selection and restores both counters. Nulling actionMode is what makes
            // the next list click open a fresh mode.
            apkAdapter.resetSelectedItems();

            selectedCount = 1;
            allSelected = true;
            actionMode = null;
        }
    };

    /*
    Update folder visibility if has items or is empty
     */
    private void updateFolderVisibility() {

        // The folder layout shows only when the adapter is empty, for example after deleting the
        // last APK. INVISIBLE keeps its space in the layout.
        if (apkAdapter.getCount() > 0) {
            folderLayout.setVisibility(View.INVISIBLE);

        } else {
            folderLayout.setVisibility(View.VISIBLE);
        }
    }

    /*
   Open information
    */
    private void openInformation() {

        // The opening pair of animations mirrors the closing pair used when returning.
        startActivity(new Intent(ApkExtractedActivity.this, InformationActivity.class));
        overridePendingTransition(R.anim.open_translate, R.anim.close_scale);
    }
}
