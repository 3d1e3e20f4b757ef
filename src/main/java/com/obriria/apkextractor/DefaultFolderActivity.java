/*
 * Lets the user browse storage with a FileExplorerAdapter and pick a folder. The chosen path is
 * saved in shared preferences, MainActivity's list is asked to reload, and the screen closes. The
 * adapter sits in a static field, so back navigation, the menu and the nested folder-name dialog
 * all act on the same listing. It is only set once onCreate has got that far. A radio group
 * switches the explorer between internal storage and an SD card, saving the choice and the new
 * home path before the adapter reloads.
 */
package com.obriria.apkextractor;

import app.explorer.FileExplorerAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppInstallHelper;
import app.files2.FileUtils;
import app.files.AppPreferences;

import java.util.Objects;

public class DefaultFolderActivity extends AppCompatActivity {
    /**
     * Replaced on each onCreate and stays null until setup reaches the adapter, which is why the
     * back handler, the refresh icon and the dialog check it for null first.
     */
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter currentFileAdapter;

    /**
     * Picks backgrounds from the boolean dark_mode preference (default false). Dark mode gives a
     * black frame and a status-bar-black path strip; light mode gives a light frame with a black
     * path strip. It runs after setContentView, because both views are looked up in the inflated
     * layout.
     */
    public final void applyThemeColors() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        int bgBlack = AppInstallHelper.getColor(this, R.color.black_background);
        int bgDarkLightBlack = AppInstallHelper.getColor(this, R.color.black_status_bar);
        int bgLight = AppInstallHelper.getColor(this, R.color.dark_light);

        FrameLayout flFrame = findViewById(R.id.flFrame);
        LinearLayout llPath = findViewById(R.id.llPath);

        if (preferences.getBoolean("dark_mode", false)) {
            flFrame.setBackgroundColor(bgBlack);
            llPath.setBackgroundColor(bgDarkLightBlack);
        } else {
            flFrame.setBackgroundColor(bgLight);
            llPath.setBackgroundColor(bgBlack);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up one directory at a time. Once the adapter's path equals its home path
        // (compared ignoring case), or there is no adapter, back closes the screen instead.
        if (currentFileAdapter != null && !currentFileAdapter.currentPath.equalsIgnoreCase(currentFileAdapter.getHomePath())) {
            currentFileAdapter.upDirectory();
            return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any Throwable raised during setup is caught and dropped below, so a failing step leaves
        // every later view and listener unset while the activity stays open.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_default_folder);

            AppPreferences preferences = new AppPreferences(getApplicationContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // The stored status_bar_color value (default R.color.blue_status_bar) goes through
                // AppInstallHelper.getColor for both the status and navigation bars. These window
                // calls need API 21, hence the version check.
                getWindow().setStatusBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
                getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, pref.getInt("status_bar_color", R.color.blue_status_bar)));
            }

            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                toolbar.setTitle(getString(R.string.my_apk_folder));
                toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.white));
                // Uses the tool_bar_color preference, defaulting to R.color.blue; FolderNameDialog
                // reads the same key to color its buttons.
                toolbar.setBackgroundColor(AppInstallHelper.getColor(this, pref.getInt("tool_bar_color", R.color.blue)));
                setSupportActionBar(toolbar);

                // Set after setSupportActionBar; taps on this icon arrive as android.R.id.home in
                // onOptionsItemSelected.
                toolbar.setNavigationIcon(R.drawable.ic_back_white);
            }

            applyThemeColors();

            LinearLayout llFolder = findViewById(R.id.llFolder);
            ProgressBar pbCircle = findViewById(R.id.pbCircle);
            // MULTIPLY blends the steel color into the indeterminate spinner drawable.
            pbCircle.getIndeterminateDrawable().setColorFilter(AppInstallHelper.getColor(this, R.color.steel), PorterDuff.Mode.MULTIPLY);
            TextView tvPath = findViewById(R.id.tvPath);
            ImageView ivHome = findViewById(R.id.ivHome);
            RecyclerView rvFileList = findViewById(R.id.rvFileList);
            // false keeps items in normal order.
            rvFileList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // With no item animator, each refreshData reload replaces the rows without change
            // animations.
            rvFileList.setItemAnimator(null);

            // The new adapter replaces the static one, so from here on the dialog and handlers all
            // work on this screen's listing.
            currentFileAdapter = new FileExplorerAdapter(this, llFolder, tvPath, ivHome);
            rvFileList.setAdapter(currentFileAdapter);

            RadioGroup rgSelectStorage = findViewById(R.id.rgSelectStorage);
            RadioButton rbSdStorage = findViewById(R.id.rbSdStorage);
            // Restores the saved radio-button id; with nothing saved, internal storage is checked.
            rgSelectStorage.check(preferences.sharedPreferences.getInt("get_storage_option", R.id.rbInternalStorage));

            // Without an SD card path the SD option is hidden with INVISIBLE, which still keeps
            // its space in the layout.
            if (FileUtils.getSdCardPath(this) == null)
                rbSdStorage.setVisibility(View.INVISIBLE);
            else
                rbSdStorage.setVisibility(View.VISIBLE);

            rgSelectStorage.setOnCheckedChangeListener((group, checkId) -> {
                SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
                editor.putInt("get_storage_option", checkId);
                editor.apply();

                // An id matching neither button leaves the path empty and the mode at 0.
                String path = "";
                int mode = 0;

                if (checkId == R.id.rbInternalStorage) {
                    path = FileUtils.getExternalStorage();
                    preferences.setValueHomePath(R.id.rbInternalStorage);
                } else if (checkId == R.id.rbSdStorage) {
                    path = FileUtils.getSdCardPath(getApplicationContext());
                    preferences.setValueHomePath(R.id.rbSdStorage);
                    // Mode 1 marks SD storage and 0 marks internal. It is assigned to the adapter
                    // before refreshData is called with the new root.
                    mode = 1;
                }

                SharedPreferences.Editor folderEditor = preferences.sharedPreferences.edit();
                // The new root is written both to file_explorer_home_path and through
                // setFileExplorerPath.
                folderEditor.putString("file_explorer_home_path", path);
                folderEditor.apply();

                preferences.setFileExplorerPath(path);
                currentFileAdapter.storageMode = mode;
                currentFileAdapter.refreshData(path);
            });

            LinearLayout llSelectFolder = findViewById(R.id.llSelectFolder);

            llSelectFolder.setBackgroundColor(AppInstallHelper.getColor(this, preferences.getToolBarColor()));

            // Confirms the folder: the adapter's current path is saved under
            // my_zip_folder_home_path and, trimmed, under path. apply() updates the in-memory
            // preferences at once, so readers of the same preferences see the new values even
            // while the disk write is still pending.
            llSelectFolder.setOnClickListener(view -> {
                int option = preferences.sharedPreferences.getInt("get_storage_option", R.id.rbInternalStorage);
                // Re-applies the home path for the storage option currently saved, defaulting to
                // internal.
                preferences.setValueHomePath(option);

                String homePath = currentFileAdapter.currentPath;
                SharedPreferences.Editor folderEditor = preferences.sharedPreferences.edit();
                folderEditor.putString("my_zip_folder_home_path", homePath);
                folderEditor.apply();

                String currentPath = currentFileAdapter.currentPath;
                SharedPreferences.Editor pathEditor = preferences.sharedPreferences.edit();
                pathEditor.putString("path", currentPath.trim());
                pathEditor.apply();

                if (MainActivity.apkListAdapter != null) {
                    MainActivity.apkListAdapter.refreshData();
                }

                finish();
            });

            ImageView ivDefaultFolder = findViewById(R.id.ivDefaultFolder);

            ivDefaultFolder.setOnClickListener(view -> {
                if (currentFileAdapter != null) {
                    // Reloads the directory currently shown without changing location.
                    currentFileAdapter.refreshData(currentFileAdapter.currentPath);
                }
            });
        } catch (Throwable ignored) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_default_folder, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the toolbar's back arrow.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_new_folder) {
            try {
                Bundle bundle = new Bundle();
                // Passes the current directory as folder_path. A null adapter throws here and is
                // swallowed, so no dialog appears; this branch then falls through to the
                // superclass result.
                bundle.putString("folder_path", currentFileAdapter.currentPath);
                FolderNameDialog folderNameDialog = new FolderNameDialog();
                folderNameDialog.setArguments(bundle);
                folderNameDialog.show(getSupportFragmentManager(), "");
            } catch (Throwable ignored) {

            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a name, creates that folder inside the folder_path argument and reloads the shared
     * adapter's listing.
     */
    public static class FolderNameDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View view = null;

                try {
                    ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                    // If inflation fails, the fragment dismisses itself and, with view still null,
                    // falls back to the superclass dialog.
                    view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_new_folder, viewGroup, false);
                } catch (Throwable e) {
                    try {
                        dismiss();
                    } catch (Throwable ignored) {

                    }
                }

                if (view != null) {
                    SharedPreferences pref = getActivity().getSharedPreferences(
                            getActivity().getPackageName(), Context.MODE_PRIVATE);
                    int accentColor = AppInstallHelper.getColor(
                            getActivity(),
                            pref.getInt("tool_bar_color", R.color.blue));

                    EditText et = view.findViewById(R.id.etFolderName);
                    Button btnOk = view.findViewById(R.id.btnOk);
                    btnOk.setTextColor(accentColor);
                    btnOk.setOnClickListener(v -> {
                        if (getActivity() != null && et != null) {
                            String folderName = et.getText().toString();
                            // An empty name or missing arguments skips creation, but the listing
                            // is still refreshed and the dialog dismissed.
                            if (getArguments() != null && !folderName.isEmpty()) {
                                String path = getArguments().getString("folder_path");
                                FileUtils.createNewFolder(path, folderName);
                            }
                            if (DefaultFolderActivity.currentFileAdapter != null) {
                                DefaultFolderActivity.currentFileAdapter.refreshData(DefaultFolderActivity.currentFileAdapter.currentPath);
                            }
                        }
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });
                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnCancel.setTextColor(accentColor);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {

                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    // Attach the inflated layout as the dialog's custom view
                    builder.setView(view);

                    try {
                        // builder.show() is tried first; if it throws, the dialog from create() is
                        // returned instead. Either way the window gets the dialog_bg drawable and
                        // a 300 dp width with wrapped height.
                        Dialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable ignored) {
                        Dialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            // Reached when there is no activity or the layout could not be inflated.
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
