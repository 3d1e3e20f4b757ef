/*
 * Runs a file browser screen that lists a folder in a RecyclerView through FileExplorerAdapter2
 * and lets the user refresh, search, go up, create folders and paste copied entries. The current
 * folder is kept in the shared preference "file_explorer_path", and it is read again at each
 * refresh, back press and paste rather than held in a field. Static fields share the search view,
 * the adapter and the clipboard list files with the nested dialog and the copy task. A paste runs
 * FileCopyTask off the main thread, which copies the entries in files into the current folder and
 * then reloads the adapter.
 */
package com.obriria.apkextractor;

import app.explorer.FileExplorerAdapter2;
import app.files.AppPreferences;
import app.files2.FileUtils;
import app.util.AppInstallHelper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Objects;

import object.FileObject;

public class FileExplorerActivity extends AppCompatActivity {
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; the refresh click and
     * onBackPressed both test for null before clearing a search.
     */
    @SuppressLint("StaticFieldLeak")
    public static SearchView searchView;
    /**
     * Created in onCreate and read by NewFolderDialog and FileCopyTask to reload the listing after
     * they change the disk; both skip the reload when it is null.
     */
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter2 adapter;
    /**
     * Holds the menu entry at position 1, made visible only when files has at least one entry at
     * the moment the menu is built.
     */
    public static MenuItem pasteMenuItem;
    /**
     * Clipboard of entries to paste: onCreate replaces it with an empty list, a paste copies each
     * entry into the current folder, and entry 0's path is compared with the target before a copy
     * starts.
     */
    public static ArrayList<FileObject> files;
    /**
     * Tinted in onCreate, handed to the adapter, and shown by FileCopyTask while a paste runs.
     */
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every step runs inside one catch-all, so a failure at any point, such as a missing view
        // id, silently leaves the rest of the screen unset instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_file_explorer);

            AppPreferences preferences = new AppPreferences(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The stored status_bar_color value is a color resource id resolved through
                // AppInstallHelper.getColor; with nothing stored the blue status bar color is
                // used, and both system bars get the same color.
                SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                getWindow().setStatusBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
                getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
            }

            setupToolbar();

            applyThemeColors();

            // A new screen starts with an empty clipboard, so the paste item starts hidden, since
            // onCreateOptionsMenu checks the size of this list.
            files = new ArrayList<>();

            // Current Path
            TextView tvCurrentPath = findViewById(R.id.tvPath);
            ImageView ivHome = findViewById(R.id.ivHome);
            LinearLayout llCurrentFolder = findViewById(R.id.llFolder);

            // Progress Bar
            progressBar = findViewById(R.id.pbLine);
            // The bar's background takes the toolbar color, and the spinning drawable is
            // multiplied by white, which leaves its own colors unchanged.
            progressBar.setBackgroundColor(AppInstallHelper.getColor(this, preferences.getToolBarColor()));
            progressBar.getIndeterminateDrawable().setColorFilter(AppInstallHelper.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);

            // Recycler View
            RecyclerView rvFiles = findViewById(R.id.rvFiles);
            rvFiles.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // With no item animator, filter and refresh results replace the rows at once without
            // change animations.
            rvFiles.setItemAnimator(null);
            // The adapter receives the path bar views and the progress bar so it can update them
            // itself when it changes folder.
            adapter = new FileExplorerAdapter2(this, llCurrentFolder, tvCurrentPath, ivHome, progressBar);
            rvFiles.setAdapter(adapter);

            // Refresh
            ImageView ivRefresh = findViewById(R.id.ivRefresh);
            ivRefresh.setOnClickListener(view -> {
                if (searchView != null) {
                    // A non-empty search is collapsed and cleared first, so the reload shows the
                    // whole folder instead of a filtered view.
                    if (!searchView.getQuery().toString().isEmpty()) {
                        searchView.onActionViewCollapsed();
                        searchView.setQuery("", false);
                    }
                }
                // The folder is read from AppPreferences at click time rather than captured when
                // onCreate ran.
                adapter.refreshData(preferences.getFileExplorerPath());
            });

            // New Folder
            ImageView fabNewFolder = findViewById(R.id.fabNewFolder);
            fabNewFolder.setOnClickListener(view -> {
                // Building and showing the dialog sits in a catch-all, so a failure here makes the
                // click do nothing.
                try {
                    Bundle bundle = new Bundle();
                    // The dialog gets the folder current at click time through its arguments,
                    // which survive recreation of the fragment.
                    bundle.putString("folder_path", preferences.getFileExplorerPath());
                    NewFolderDialog dialog = new NewFolderDialog();
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "");
                } catch (Throwable e) {

                }
            });

            // getToolBarColor returns a color resource id, matched against fifteen theme colors to
            // pick a circle drawable of the same hue; for example R.color.teal selects
            // shape_circle_teal, and an id not in the list falls back to the blue circle.
            if(preferences.getToolBarColor() == R.color.black) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_black);
            } else if(preferences.getToolBarColor() == R.color.red) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_red);
            } else if(preferences.getToolBarColor() == R.color.pink) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_pink);
            } else if(preferences.getToolBarColor() == R.color.purple) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_purple);
            } else if(preferences.getToolBarColor() == R.color.indigo) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_indigo);
            } else if(preferences.getToolBarColor() == R.color.blue) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_blue);
            } else if(preferences.getToolBarColor() == R.color.cyan) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_cyan);
            } else if(preferences.getToolBarColor() == R.color.teal) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_teal);
            } else if(preferences.getToolBarColor() == R.color.green) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_green);
            } else if(preferences.getToolBarColor() == R.color.lime) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_lime);
            } else if(preferences.getToolBarColor() == R.color.yellow) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_yellow);
            } else if(preferences.getToolBarColor() == R.color.orange) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_orange);
            } else if(preferences.getToolBarColor() == R.color.brown) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_brown);
            } else if(preferences.getToolBarColor() == R.color.grey) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_grey);
            } else if(preferences.getToolBarColor() == R.color.steel) {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_steel);
            } else {
                fabNewFolder.setBackgroundResource(R.drawable.shape_circle_blue);
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onBackPressed() {
        try {
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Back first clears an active search; only with an empty query does it move up a
            // folder or close the screen.
            if (searchView != null) {
                if (!searchView.getQuery().toString().isEmpty()) {
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                } else {
                    if (adapter != null) {
                        // Compares the home folder with the current folder, ignoring case; home
                        // /storage/emulated/0 and current /storage/emulated/0/Download differ, so
                        // back calls upDirectory, while equal paths close the screen.
                        String startPath = pref.getString("file_explorer_home_path", FileUtils.getExternalStorage());
                        if (!startPath.equalsIgnoreCase(pref.getString("file_explorer_path", FileUtils.getApkPathFolder()))) {
                            adapter.upDirectory();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            } else {
                // Same home-or-up choice as above, used when the menu has not yet created the
                // search view.
                if (adapter != null) {
                    String startPath = pref.getString("file_explorer_home_path", FileUtils.getExternalStorage());
                    if (!startPath.equalsIgnoreCase(pref.getString("file_explorer_path", FileUtils.getApkPathFolder()))) {
                        adapter.upDirectory();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } catch (Throwable e) {
            // Any exception while deciding still closes the screen.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_explorer, menu);
        // Takes the second menu entry by position rather than by id, so it depends on the order of
        // entries in menu_file_explorer.
        pasteMenuItem = menu.getItem(1);
        // If files is null the item keeps the visibility given in the menu resource.
        if (files != null) {
            if (files.size() > 0) {
                pasteMenuItem.setVisible(true);
            } else {
                pasteMenuItem.setVisible(false);
            }
        }
        MenuItem mSearchItem = menu.findItem(R.id.action_search_widget);
        // Replaces the static reference each time the menu is built, so the back and refresh
        // handlers act on the current menu's search view.
        searchView = (SearchView) mSearchItem.getActionView();
        try {
            // Reads the SearchView field "mSearchButton" by reflection and casts it to ImageView.
            // If the field is missing or has another type, the catch returns false before the
            // query listener below is attached, so typing no longer filters.
            Field searchField = SearchView.class.getDeclaredField("mSearchButton");
            searchField.setAccessible(true);
            ImageView searchButton = (ImageView) searchField.get(searchView);
            if (searchButton != null) {
                searchButton.setImageResource(R.drawable.ic_ab_search_white);
            }
        } catch (Throwable variable) {
            return false;
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change filters the adapter's list with the full query text, including an
                // empty query.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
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
                finish();
                return true;
            case R.id.action_paste:
                if (files != null) {
                    SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    String targetPath = pref.getString("file_explorer_path", FileUtils.getApkPathFolder());
                    // The current folder is the paste target; the copy starts unless entry 0's
                    // path equals that folder, compared ignoring case.
                    if (!targetPath.equalsIgnoreCase(files.get(0).path)) {
                        FileCopyTask fileCopyTask = new FileCopyTask(targetPath);
                        // Runs on the shared thread pool instead of the serial default executor,
                        // so a long copy does not queue behind other AsyncTasks.
                        fileCopyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inner, non-static task so it can reach the activity's progressBar and context; the bar is
     * shown before the background copy and hidden after it.
     */
    @SuppressLint("StaticFieldLeak")
    public class FileCopyTask extends AsyncTask<Void, Void, Void> {
        public String destPath;

        public FileCopyTask(String destPath) {
            this.destPath = destPath;
        }

        @Override
        public void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // One catch wraps the whole loop, so the first failing copy ends the paste silently
            // and the later entries are not attempted.
            try {
                if (files != null) {
                    if (destPath != null) {
                        for (FileObject fileObject : files) {
                            if (fileObject != null) {
                                File source = new File(fileObject.path);
                                if (source.getParent() != null) {
                                    // Entries whose parent already is the target, ignoring case,
                                    // are skipped, as are sources with no parent;
                                    // /sdcard/Download/a.apk pasted into /sdcard/Apps becomes
                                    // /sdcard/Apps/a.apk, but pasted into /sdcard/Download it is
                                    // skipped.
                                    if (!source.getParent().equalsIgnoreCase(destPath)) {
                                        File destination = new File(destPath + File.separator + source.getName());
                                        FileUtils.copyRecursive(source, destination);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (adapter != null) {
                Context context = FileExplorerActivity.this.getApplicationContext();
                // The current folder is read again after the copy and reloaded; the application
                // context is used for this preferences lookup.
                SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                adapter.refreshData(pref.getString("file_explorer_path", FileUtils.getApkPathFolder()));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the toolbar from the tool_bar_color resource id (blue by default), installs it as the
     * action bar with an up arrow, then sets white title text and the back icon;
     * onOptionsItemSelected finishes on the resulting android.R.id.home press.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            toolbar.setBackgroundColor(AppInstallHelper.getColor(this, pref.getInt("tool_bar_color", R.color.blue)));
            toolbar.setTitle(getString(R.string.file_explorer));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.white));
            toolbar.setNavigationIcon(R.drawable.ic_back_white);
        }
    }

    /**
     * With dark_mode on, the info bar takes the black status-bar tone and the page the black
     * background; otherwise the info bar takes the black background tone and the page the
     * dark_light color.
     */
    public final void applyThemeColors() {
        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int blackBackground = AppInstallHelper.getColor(this, R.color.black_background);
        int blackStatusBar = AppInstallHelper.getColor(this, R.color.black_status_bar);
        int darkLight = AppInstallHelper.getColor(this, R.color.dark_light);
        LinearLayout llMain = findViewById(R.id.llMain);
        LinearLayout llInfoBarFolder = findViewById(R.id.llInfoBar);
        if (pref.getBoolean("dark_mode", false)) {
            llInfoBarFolder.setBackgroundColor(blackStatusBar);
            llMain.setBackgroundColor(blackBackground);
        } else {
            llInfoBarFolder.setBackgroundColor(blackBackground);
            llMain.setBackgroundColor(darkLight);
        }
    }

    /**
     * Static so the system can recreate it without an activity instance; it reaches the list
     * through the static adapter and takes its target folder from the folder_path argument.
     */
    public static class NewFolderDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without an attached activity the default dialog from super is returned.
            if (getActivity() != null) {
                View view = null;
                try {
                    // Inflating against the content root with attachToRoot false lets the layout's
                    // root parameters resolve without adding the view to the screen.
                    ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_new_folder, viewGroup, false);
                } catch (Throwable e) {
                    try {
                        // After a failed inflation the fragment is dismissed and view stays null,
                        // so the method returns the default dialog at the end.
                        dismiss();
                    } catch (Throwable ignored) {

                    }
                }
                if (view != null) {
                    Context context = getActivity();
                    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                    // Both buttons take the theme toolbar color, resolved from its stored resource
                    // id.
                    int toolBarColor = AppInstallHelper.getColor(getActivity(), prefs.getInt("tool_bar_color", R.color.blue));
                    EditText etFolderName = view.findViewById(R.id.etFolderName);
                    Button btnOk = view.findViewById(R.id.btnOk);
                    btnOk.setTextColor(toolBarColor);
                    btnOk.setOnClickListener(v -> {
                        if (getActivity() != null) {
                            if (etFolderName != null) {
                                String folderName = etFolderName.getText().toString();
                                if (getArguments() != null) {
                                    // An empty name creates nothing, but the listing still reloads
                                    // and the dialog still closes.
                                    if (!folderName.isEmpty()) {
                                        // The folder is made inside the path captured when the
                                        // dialog was opened.
                                        FileUtils.createNewFolder(getArguments().getString("folder_path"), folderName);
                                    }
                                }
                                if (adapter != null) {
                                    Context context1 = getActivity();
                                    SharedPreferences pref = context1.getSharedPreferences(context1.getPackageName(), MODE_PRIVATE);
                                    adapter.refreshData(pref.getString("file_explorer_path", FileUtils.getApkPathFolder()));
                                }
                            }
                        }
                        try {
                            // Dismiss runs whether or not a folder was made and even when the
                            // activity is gone.
                            dismiss();
                        } catch (Throwable e) {

                        }
                    });
                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnCancel.setTextColor(toolBarColor);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });
                    // requireNonNull throws if the activity has detached since the check above.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    builder.setView(view);
                    try {
                        // show() creates and displays the dialog; the window background and a 300
                        // dp width with content height are then applied to it.
                        Dialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable e1) {
                        // If show fails, the dialog is only created and styled here, and the
                        // DialogFragment shows the returned dialog itself.
                        Dialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }

                }
            }
            // Reached when there is no activity or inflation failed.
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
