/*
 * Shows the files found on storage (folders, APKs, XAPKs and archives) in a RecyclerView and runs
 * the actions offered on them: opening, installing, sharing, zipping, extracting and deleting.
 * refreshData reads the display preferences and, once storage permission is granted, starts
 * ScanFilesTask. Its result replaces items and allItems and then feeds LoadApkInfoTask, which
 * fills in package details, re-sorts both lists and lets updateEmptyState hide the progress bar.
 * The filter rebuilds items from allItems, so allItems holds the whole scan and items the visible,
 * sorted subset; every selection helper walks items and reads each object's selected flag. The
 * constructor puts the activity, progress bar, empty view and adapter into static fields so the
 * static nested tasks and dialogs can reach them. Tapping a row toggles its selection and drives
 * an action mode whose menu items are shown or hidden according to the kinds of item selected.
 */
package app.explorer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.ZipFile;

import app.util.AppInstallHelper;

import app.menu.ActionMenuUtils;

import app.files.AppPreferences;
import app.files.FileConstants;
import app.files2.FileUtils;
import app.files2.PackageHelper;
import app.files2.XapkInstaller;

import com.obriria.apkextractor.FileExplorerActivity;
import com.obriria.apkextractor.FileInfoActivity;
import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;
import com.obriria.apkextractor.UnzipActivity;
import com.obriria.apkextractor.ZipFileActivity;

import object.ApkObject;
import object.FileObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for displaying a list of APK and folder items in a RecyclerView.
 * Handles UI rendering, selection, extraction, installation, sharing, zipping,
 * deletion, and navigation functionalities.
 */
public class ApkListAdapter extends RecyclerView.Adapter implements Filterable {

    public FileUtils fileUtils;
    public PackageHelper appInfoHelper;
    public LinearLayout emptyLayout;
    /**
     * Visible list that getItemCount and every selection helper index into; the filter and
     * ScanFilesTask clear and refill it in place rather than reassigning it, so LoadApkInfoTask
     * and other holders of this reference see the same list.
     */
    public ArrayList<ApkObject> items;
    /**
     * Unfiltered result of the latest scan; the filter always searches this list, and
     * ScanFilesTask and LoadApkInfoTask keep it in step with items, holding the same ApkObject
     * instances.
     */
    public ArrayList<ApkObject> allItems;
    /**
     * Set by refreshData when a scan starts and cleared by updateEmptyState; while it is true
     * refreshData starts no new scan, and the shared progress bar is not hidden for this adapter.
     */
    public boolean refreshing = false;
    /**
     * Whether the select action last selected every row; clearSelection resets it, and the select
     * action recomputes it from the real count before deciding whether to select all or clear.
     */
    public boolean allSelected = false;
    /**
     * Current contextual action mode, or null when none is shown; the first row tap starts it, and
     * closeActionMode, onDestroyActionMode and the no-selection path in onActionItemClicked set it
     * back to null.
     */
    public ActionMode actionMode;

    /**
     * These static fields are shared with the static nested tasks and dialogs, which hold no
     * adapter reference; each new adapter overwrites them in its constructor, so they refer to the
     * adapter created last.
     */
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout emptyView;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    @SuppressLint("StaticFieldLeak")
    public static ApkListAdapter instance;

    /**
     * Display settings read from preferences on every refreshData call and applied in
     * onBindViewHolder; toolbarColor holds a color resource id, not a color value, and defaults to
     * R.color.blue.
     */
    public boolean compactMode;
    public boolean darkMode;
    public int toolbarColor;

    /**
     * Constructor for ApkListAdapter.
     *
     * @param activity    The activity context.
     * @param progressBar Progress bar shown during loading.
     * @param emptyView   Empty view shown when no items.
     * @param emptyLayout Layout shown while scanning with no items yet.
     */
    public ApkListAdapter(AppCompatActivity activity, ProgressBar progressBar, LinearLayout emptyView, LinearLayout emptyLayout) {
        this.emptyLayout = emptyLayout;
        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.fileUtils = new FileUtils(activity);
        this.appInfoHelper = new PackageHelper(activity);
        this.actionMode = null;
        // The static fields are assigned before refreshData runs, because the scan and the tasks
        // it starts read activity, progressBar and instance.
        ApkListAdapter.activity = activity;
        instance = this;
        ApkListAdapter.emptyView = emptyView;
        ApkListAdapter.progressBar = progressBar;
        // Starts the first scan at once, so creating the adapter is enough to fill the list,
        // provided storage permission is already granted.
        refreshData();
    }

    /**
     * Resets the current selection state.
     *
     * @param adapter The adapter to reset selection for.
     */
    public static void resetSelection(ApkListAdapter adapter) {
        // Goes through clearSelection, which also hides the action-mode menu items and rebinds
        // every row; onDestroyActionMode reaches it this way.
        adapter.clearSelection();
    }

    /**
     * Returns the empty layout view associated with this adapter.
     *
     * @param adapter The adapter.
     * @return The empty layout.
     */
    public static LinearLayout getEmptyLayout(ApkListAdapter adapter) {
        return adapter.emptyLayout;
    }

    /**
     * Updates visibility of the empty view depending on item count.
     *
     * @param adapter The adapter.
     */
    public static void updateEmptyState(ApkListAdapter adapter) {
        // emptyView is static, so the visibility set here is shared with every adapter instance
        // and follows this adapter's count at the moment of the call.
        if (emptyView != null) {
            if (adapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // Marks this scan cycle as finished; this must come before the check below, which may read
        // this same adapter's flag through MainActivity.apkListAdapter and would otherwise keep
        // the bar visible.
        adapter.refreshing = false;
        // The shared progress bar is hidden only when all three MainActivity adapters exist,
        // MainActivity.apkListAdapter is not refreshing, and neither appListAdapter nor
        // systemAppsAdapter is loading. If any of the three is null, the bar keeps its
        // current visibility.
        if (progressBar != null && (MainActivity.apkListAdapter != null && MainActivity.appListAdapter != null && MainActivity.systemAppsAdapter != null)) {
            if (!MainActivity.apkListAdapter.refreshing && !MainActivity.appListAdapter.loading && !MainActivity.systemAppsAdapter.loading) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if any item is currently selected.
     *
     * @param adapter The adapter.
     * @return true if at least one item is selected.
     */
    public static boolean hasSelection(ApkListAdapter adapter) {
        // Stops at the first selected row; with an empty list the loop does not run and the result
        // is false, which makes onActionItemClicked end the action mode.
        boolean hasSelected = false;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.items.get(i).selected) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Opens the file location in a file explorer activity.
     *
     * @param storagePath Path of the selected file.
     */
    public final void openFileLocation(String storagePath) {
        // The explorer learns which folder to show only through the file_explorer_path preference,
        // so the parent folder is written before the activity starts; for a/b/c.apk the stored
        // value is a/b.
        try {
            if (activity != null) {
                Intent intent = new Intent(activity, FileExplorerActivity.class);

                // When no activity resolves the intent, nothing is stored and nothing starts; any
                // exception is swallowed, so the user simply sees no response.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    File file = new File(storagePath);
                    String folderPath = file.getParent();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("file_explorer_path", folderPath);
                    editor.apply();
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the FileInfoActivity for a selected APK.
     *
     * @param apkObject The APK object to show info for.
     */
    public final void openFileInfo(ApkObject apkObject) {
        try {
            Intent intent = new Intent(activity, FileInfoActivity.class);
            // The whole ApkObject travels as the file_object extra, which putExtra accepts only
            // for a Serializable or Parcelable type.
            intent.putExtra("file_object", apkObject);

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the UnzipActivity to explore the contents of a compressed file.
     *
     * @param toSend File object to extract content from.
     */
    public final void openUnzipActivity(FileObject toSend) {
        // There is no try/catch here, so an exception from building or starting the intent reaches
        // the click handler that called this method.
        Intent myIntent = new Intent(activity, UnzipActivity.class);
        myIntent.putExtra("file_object", toSend);

        if (myIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(myIntent);
        }
    }

    /**
     * Checks whether any selected item is an installed APK.
     */
    public final boolean hasSelectedInstalledApk() {
        boolean hasSelected = false;
        for (int i = 0; i < getItemCount(); i++) {
            // Compares the extension field with "apk" ignoring case, so a file picked up only
            // through a different apk_extension preference does not count as an installed APK
            // here.
            if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("apk") && items.get(i).installed) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Shares the specified file with other apps using FileProvider.
     */
    public final void shareFile(String storagePath) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            File file = new File(storagePath);

            Uri fileUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            uris.add(fileUri);

            // A one-element list is passed so that single and multiple sharing go through the same
            // helper.
            AppInstallHelper.shareApkVia(activity, uris);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Zips a single selected APK.
     */
    public final void zipFile(ApkObject apkObject) {
        // ZipFileActivity always receives a list under file_objects, here holding just this item,
        // which is the same extra zipSelected fills with every selected item.
        ArrayList<ApkObject> selectedItems = new ArrayList<>();
        selectedItems.add(apkObject);
        try {
            if (activity != null) {
                Intent intent = new Intent(activity, ZipFileActivity.class);
                intent.putExtra("file_objects", selectedItems);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks if any selected item is an uninstalled APK.
     */
    public final boolean hasSelectedUninstalledApk() {
        boolean hasSelected = false;
        for (int i = 0; i < getItemCount(); i++) {
            // Same test as hasSelectedInstalledApk with installed negated, so an APK with another
            // version installed still counts here because its installed flag is false.
            if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("apk") && !items.get(i).installed) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Deletes all selected files after confirmation.
     */
    public final void deleteSelected() {
        try {
            // Deletion itself happens only after the user confirms in DeleteConfirmDialog, which
            // reads these paths from the apk_paths argument; with no selection an empty list is
            // passed and the dialog still opens.
            ArrayList<String> selectedItemsPath = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                if (items.get(i).selected) {
                    selectedItemsPath.add(items.get(i).filePath);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("apk_paths", selectedItemsPath);
            DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
            delFragment.setArguments(bundle);
            delFragment.show(activity.getSupportFragmentManager(), "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes and clears the current action mode.
     */
    public void closeActionMode() {
        // finish ends the mode and makes the framework call onDestroyActionMode, which also clears
        // the selection; the field is nulled here as well so later row taps start a fresh mode.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Deselects all selected items.
     */
    public final void clearSelection() {
        // Clears every selected flag in items; objects hidden by the current filter are not in
        // items and keep whatever flag they had.
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
            }
        }

        allSelected = false;

        // Hides all five action-mode menu items, the ones at indexes 0 to 4, because nothing is
        // selected any more.
        if (actionMode != null) {
            ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
            ActionMenuUtils.setMenuItemVisible(actionMode, 1, false);
            ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
            ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
            ActionMenuUtils.setMenuItemVisible(actionMode, 4, false);
        }

        // Every row is rebound, since the loop does not record which rows changed; this returns
        // each selection bar to the unselected color.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Checks whether any selected item is a folder.
     */
    public final boolean hasSelectedFolder() {
        boolean hasSelected = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected && items.get(i).isFolder) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Counts how many items are currently selected.
     */
    public final int countSelected() {
        // Counts only rows in items, so objects hidden by the filter never count even if they were
        // selected before the filter was applied.
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts how many items are currently selected.
     */
    public final int countSelectedItems() {
        // Counted the same way as countSelected; callers use this one for the action-mode title,
        // where 3 selected out of 10 rows gives 3/10.
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the main thread,
        // so only publishResults touches items and notifies the adapter.
        return new Filter() {
            @Override
            public Filter.FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<ApkObject> filter = new ArrayList<>();
                // The query is lower-cased once and matched as a substring against six lower-cased
                // fields; for example "1.2" matches a versionName of 1.2.3 or a size text
                // containing 1.2, and an empty query copies allItems whole.
                String filterString = charSequence.toString().toLowerCase();
                if (!filterString.isEmpty()) {
                    for (ApkObject o : allItems) {
                        String appNameContains = o.appName.toLowerCase();
                        String fileNameContains = o.fileName.toLowerCase();
                        String packageNameContains = o.packageName.toLowerCase();
                        String versionNameContains = o.versionName.toLowerCase();
                        String fileSizeContains = o.fileSize.toLowerCase();
                        String extensionContains = o.extension.toLowerCase();
                        if (appNameContains.contains(filterString) ||
                                fileNameContains.contains(filterString) ||
                                packageNameContains.contains(filterString) ||
                                versionNameContains.contains(filterString) ||
                                fileSizeContains.contains(filterString) ||
                                extensionContains.contains(filterString)) {
                            filter.add(o);
                        }
                    }
                } else {
                    filter.addAll(allItems);
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filter;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // values is null when no result list was produced; then the visible list is left
                // as it was.
                ArrayList<ApkObject> apkObjects = (ArrayList<ApkObject>) filterResults.values;
                if (items == null || apkObjects == null) {
                    return;
                }

                // The result is sorted before it replaces items, so a filtered view keeps the
                // chosen sort and the folders-first order; items is cleared and refilled in place
                // rather than reassigned.
                sortBy(apkObjects);
                items.clear();
                items.addAll(apkObjects);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Every loop bounded by this method indexes items only, and it reports 0 while items is
        // null.
        return items == null ? 0 : items.size();
    }

    /**
     * Opens the file explorer screen.
     */
    public final void openExplorer() {
        // Opens the explorer without writing a path, so it shows whatever file_explorer_path was
        // stored last; the folder handlers store the folder path just before calling this.
        try {
            if (activity != null) {
                Intent intent = new Intent(activity, FileExplorerActivity.class);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Installs all selected APKs or launches XAPK extraction if selected.
     */
    public final void installSelected() {
        // Raises the three reload flags that MainActivity reads, before any install starts.
        MainActivity.reloadApkFiles = true;
        MainActivity.reloadInstalledApps = true;
        MainActivity.reloadSystemApps = true;
        for (int i = 0; i < getItemCount(); i++) {
            // checkFileExtension decides which selected files go straight to the system installer;
            // the rest are handled only if their extension is xapk, other selected kinds being
            // skipped.
            if (items.get(i).selected && fileUtils.checkFileExtension(items.get(i).filePath)) {
                AppInstallHelper.installApp(activity, items.get(i).filePath);
            } else if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("xapk")) {
                // The serial executor runs these tasks one at a time, so several selected XAPKs
                // unpack one after another rather than at once.
                new ExtractXapkTask(items.get(i).filePath).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        // The action mode closes after the installs are launched, which also clears the selection.
        closeActionMode();
    }

    /**
     * Shares all selected files.
     */
    public final void shareSelected() {
        try {
            ArrayList<Uri> uris = new ArrayList<>();

            // One URI is built per selected row, using the same FileProvider rule as shareFile,
            // and all of them go to the share helper in a single call.
            for (int i = 0; i < getItemCount(); i++) {
                if (items.get(i).selected) {
                    File file = new File(items.get(i).filePath);
                    Uri fileUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }
                    uris.add(fileUri);
                }
            }

            // With nothing selected no share sheet opens, but the action mode still closes below.
            if (uris.size() > 0) {
                AppInstallHelper.shareApkVia(activity, uris);
            }

            closeActionMode();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the zip screen for the selected files.
     */
    public final void zipSelected() {
        // The selected ApkObjects themselves go into the intent, in list order, under
        // file_objects.
        ArrayList<ApkObject> selectedItems = new ArrayList<>();

        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).selected) {
                selectedItems.add(items.get(i));
            }
        }

        try {
            if (activity != null) {
                Intent intent = new Intent(activity, ZipFileActivity.class);
                intent.putExtra("file_objects", selectedItems);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable ignored) {
        }

        // Runs even when the activity is null or starting the zip screen failed, so the selection
        // is always dropped.
        closeActionMode();
    }

    /**
     * Checks if any selected item is an XAPK.
     */
    public final boolean hasSelectedXapk() {
        boolean hasSelected = false;
        for (int i = 0; i < getItemCount(); i++) {
            // Only the extension decides, compared ignoring case, so a file flagged isXapk by the
            // scan always matches here.
            if (items.get(i).selected && items.get(i).extension.equalsIgnoreCase("xapk")) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    /**
     * Checks if any selected item is an archive.
     */
    public final boolean hasSelectedArchive() {
        boolean hasSelected = false;
        for (int i = 0; i < getItemCount(); i++) {
            // Archive here means one of six extensions: zip, rar, 7z, ace, tar or tgz, compared
            // ignoring case; xapk is not among them, and the same six form the rbZipFile sort.
            if (items.get(i).selected && (items.get(i).extension.equalsIgnoreCase("zip") || items.get(i).extension.equalsIgnoreCase("rar")
                    || items.get(i).extension.equalsIgnoreCase("7z") || items.get(i).extension.equalsIgnoreCase("ace") || items.get(i).extension.equalsIgnoreCase("tar")
                    || items.get(i).extension.equalsIgnoreCase("tgz"))) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // RecyclerView reuses holders, so each bind resets listeners and most fields; anything a
        // branch below leaves unset keeps the value from the row this holder showed before.
        ApkViewHolder vHolder = (ApkViewHolder) holder;

        // A null activity or items leaves the holder exactly as it was last bound.
        if (activity != null && items != null && position >= 0) {
            ApkObject apkObject = items.get(position);
            if (apkObject != null) {

                // The selection bar takes the toolbar color for a selected row and the card color
                // otherwise, so it blends into the card when the row is not selected.
                if (!apkObject.selected) {
                    if (darkMode) {
                        vHolder.selectionBar.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
                    } else {
                        vHolder.selectionBar.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
                    }
                } else {
                    vHolder.selectionBar.setBackgroundColor(AppInstallHelper.getColor(activity, toolbarColor));
                }

                vHolder.icon.setImageDrawable(apkObject.getIcon());
                // For files, tapping the icon launches an installed item's package unless it is
                // this app, and opens any other file in UnzipActivity; folders get their own
                // listener below, which replaces this one.
                vHolder.icon.setOnClickListener(v -> {
                    if (!apkObject.isFolder) {
                        if (apkObject.installed) {
                            if (!apkObject.packageName.equalsIgnoreCase(activity.getPackageName()) && apkObject.installed) {
                                AppInstallHelper.openApp(activity, apkObject.packageName);
                            }
                        } else {
                            // The FileObject is built from the ApkObject's name, path, extension,
                            // icon type and sizes, the same way the show-content menu actions
                            // build it.
                            openUnzipActivity(new FileObject(apkObject.fileName, apkObject.filePath, apkObject.extension, FileUtils.getIconType(apkObject.extension),
                                    apkObject.fileSize, apkObject.fileLongSize, 0, true, false, 0L));
                        }
                    }
                });

                if (apkObject.isFolder) {
                    // FOLDER
                    vHolder.name.setText(apkObject.fileName);
                    vHolder.icon.setImageResource(R.drawable.ic_folder_yellow);
                    vHolder.version.setText(String.valueOf(apkObject.fileSize));
                    vHolder.packageName.setVisibility(View.GONE);
                    vHolder.appDataLayout.setVisibility(View.GONE);
                    // Tapping a folder icon stores its path as file_explorer_path and opens the
                    // explorer there.
                    vHolder.icon.setOnClickListener(v -> {
                        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("file_explorer_path", apkObject.filePath);
                        editor.apply();
                        openExplorer();
                    });
                    vHolder.version.setVisibility(View.VISIBLE);
                } else if (apkObject.isApk) {
                    // APK NOT INSTALLED
                    if (!apkObject.installed) {
                        // A not-installed APK shows a fixed red label instead of the app name;
                        // when LoadApkInfoTask found the package installed with a lower or higher
                        // version code, the label turns green and says whether this file is the
                        // newer or older version.
                        vHolder.name.setTextColor(AppInstallHelper.getColor(activity, R.color.red));
                        vHolder.name.setText(activity.getString(R.string.apk_not_installed));
                        vHolder.packageName.setText(apkObject.packageName);
                        String message = apkObject.fileSize + " " + activity.getString(R.string.version) + " " + apkObject.versionName;
                        vHolder.version.setText(message);
                        vHolder.appDataLayout.setVisibility(View.GONE);
                        if (apkObject.isNewVersion) {
                            vHolder.name.setTextColor(AppInstallHelper.getColor(activity, R.color.green));
                            String text = activity.getString(R.string.apk_installed) + " - " + activity.getString(R.string.new_version);
                            vHolder.name.setText(text);
                        } else if (apkObject.isOldVersion) {
                            vHolder.name.setTextColor(AppInstallHelper.getColor(activity, R.color.green));
                            String text = activity.getString(R.string.apk_installed) + " - " + activity.getString(R.string.old_version);
                            vHolder.name.setText(text);
                        }
                    } else if (apkObject.installed) {
                        // APK INSTALLED
                        vHolder.name.setText(apkObject.appName);
                        vHolder.packageName.setText(apkObject.packageName);
                        String message = apkObject.fileSize + " " + activity.getString(R.string.version) + " " + apkObject.versionName;
                        vHolder.version.setText(message);
                        vHolder.appDataLayout.setVisibility(View.VISIBLE);
                    }
                } else if (apkObject.isXapk || apkObject.isZip) {
                    // XAPKs and archives show their file name and size text; the package line is
                    // hidden below when packageName is empty.
                    vHolder.appDataLayout.setVisibility(View.GONE);
                    vHolder.name.setText(apkObject.fileName);
                    vHolder.packageName.setText(apkObject.packageName);
                    vHolder.version.setText(apkObject.fileSize);
                }

                // These checks override the visibility set in the branches above and dereference
                // packageName and fileSize, so both are expected to be non-null on every
                // ApkObject.
                if (!apkObject.packageName.isEmpty()) {
                    vHolder.packageName.setVisibility(View.VISIBLE);
                } else {
                    vHolder.packageName.setVisibility(View.GONE);
                }

                if (!apkObject.fileSize.isEmpty()) {
                    vHolder.version.setVisibility(View.VISIBLE);
                } else {
                    vHolder.version.setVisibility(View.GONE);
                }

                // The installed/updated line appears only when both dates are non-empty, joined by
                // ActionMenuUtils.concat with " - " between them.
                if (!apkObject.installedDate.isEmpty() && !apkObject.updatedDate.isEmpty()) {
                    String finalMessage = ActionMenuUtils.concat(activity.getString(R.string.apk_installed) + ": " + apkObject.installedDate,
                            " - ", activity.getString(R.string.updated) + ": " + apkObject.updatedDate);
                    vHolder.installedUpdatedText.setText(finalMessage);
                    vHolder.installedUpdatedText.setVisibility(View.VISIBLE);
                } else {
                    vHolder.installedUpdatedText.setVisibility(View.GONE);
                }

                // One badge serves both states: the new-install text wins, and the updated text is
                // tried only when isNewApp returns false for the stored installed time.
                if (appInfoHelper.isNewApp(apkObject.installedTime)) {
                    vHolder.newBadge.setText(activity.getString(R.string.new_app_installed));
                    vHolder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    vHolder.newBadge.setVisibility(View.GONE);
                    if (appInfoHelper.isUpdatedApp(apkObject.updatedTime)) {
                        vHolder.newBadge.setText(activity.getString(R.string.updated_app_installed));
                        vHolder.newBadge.setVisibility(View.VISIBLE);
                    } else {
                        vHolder.newBadge.setVisibility(View.GONE);
                    }
                }

                vHolder.menuButton.setOnClickListener(v -> {
                    // Opening an item menu first ends any action mode, which clears the current
                    // selection, so a per-item action never runs on top of a multi-selection.
                    closeActionMode();
                    PopupMenu popup;

                    // The menu and its handler are chosen by item kind in this order: folder;
                    // installed APK or any item with another version installed; other APK; zip;
                    // XAPK.
                    if (apkObject.isFolder) {
                        popup = new PopupMenu(activity, v);
                        popup.getMenuInflater().inflate(R.menu.menu_folder_item, popup.getMenu());
                        popup.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()) {
                                case R.id.action_file_info:
                                    openFileInfo(apkObject);
                                    return true;
                                case R.id.action_open:
                                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("file_explorer_path", apkObject.filePath);
                                    editor.apply();
                                    openExplorer();
                                    return true;
                                // Delete goes through the same confirmation dialog as a
                                // multi-delete, with a list holding only this path.
                                case R.id.action_delete:
                                    try {
                                        ArrayList<String> selectedItemsPath = new ArrayList<>();
                                        selectedItemsPath.add(apkObject.filePath);
                                        apkObject.selected = true;
                                        Bundle bundle = new Bundle();
                                        bundle.putStringArrayList("apk_paths", selectedItemsPath);
                                        DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
                                        delFragment.setArguments(bundle);
                                        delFragment.show(activity.getSupportFragmentManager(), "");
                                    } catch (Throwable ignored) {
                                    }
                                    return true;
                                default:
                                    return false;
                            }
                        });
                    } else {
                        // With && binding tighter than ||, this reads as (isApk and installed) or
                        // isOldVersion or isNewVersion, so an APK whose package is installed in
                        // another version gets the installed menu.
                        if (apkObject.isApk && apkObject.installed || apkObject.isOldVersion || apkObject.isNewVersion) {
                            popup = new PopupMenu(activity, v);
                            popup.getMenuInflater().inflate(R.menu.menu_apk_installed_item, popup.getMenu());
                            popup.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId()) {
                                    case R.id.action_uninstall:
                                        // Uninstalling this app itself is refused silently;
                                        // otherwise the reload flags are raised and the uninstall
                                        // request goes to AppInstallHelper.
                                        if (!apkObject.packageName.equalsIgnoreCase(activity.getPackageName())) {
                                            MainActivity.reloadApkFiles = true;
                                            MainActivity.reloadInstalledApps = true;
                                            MainActivity.reloadSystemApps = true;
                                            AppInstallHelper.deleteApp(activity, apkObject.packageName);
                                        }
                                        return true;
                                    case R.id.action_file_info:
                                        openFileInfo(apkObject);
                                        return true;
                                    case R.id.action_location:
                                        openFileLocation(apkObject.filePath);
                                        return true;
                                    case R.id.action_open:
                                        if (!activity.getPackageName().equalsIgnoreCase(apkObject.packageName)) {
                                            AppInstallHelper.openApp(activity, apkObject.packageName);
                                        }
                                        return true;
                                    case R.id.action_play_store:
                                        AppInstallHelper.goToMarket(activity, apkObject.packageName);
                                        return true;
                                    case R.id.action_share:
                                        shareFile(apkObject.filePath);
                                        return true;
                                    case R.id.action_show_content:
                                        openUnzipActivity(new FileObject(apkObject.fileName, apkObject.filePath, apkObject.extension, FileUtils.getIconType(apkObject.extension),
                                                apkObject.fileSize, apkObject.fileLongSize, 0, true, false, 0L));
                                        return true;
                                    case R.id.action_install:
                                        if (activity != null) {
                                            MainActivity.reloadApkFiles = true;
                                            MainActivity.reloadInstalledApps = true;
                                            MainActivity.reloadSystemApps = true;
                                            AppInstallHelper.installApp(activity, apkObject.filePath);
                                        }
                                        return true;
                                    case R.id.action_delete:
                                        try {
                                            ArrayList<String> selectedItemsPath = new ArrayList<>();
                                            selectedItemsPath.add(apkObject.filePath);
                                            apkObject.selected = true;
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("apk_paths", selectedItemsPath);
                                            DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
                                            delFragment.setArguments(bundle);
                                            delFragment.show(activity.getSupportFragmentManager(), "");
                                        } catch (Throwable ignored) {
                                        }

                                        return true;
                                    // An APK is a zip archive, so zip4j can open it; an encrypted
                                    // one goes to PasswordDialog with zip_path, and if the
                                    // encryption check throws on an unreadable file the failure is
                                    // swallowed.
                                    case R.id.action_extract:
                                        try {
                                            String zipPath = apkObject.filePath;
                                            ZipFile zipFile = new ZipFile(zipPath);

                                            if (!zipFile.isEncrypted()) {
                                                // The empty password tells ExtractZipTask to open
                                                // the archive without one.
                                                new ExtractZipTask(zipPath, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("zip_path", zipPath);
                                                PasswordDialog alertFragment = new PasswordDialog();
                                                alertFragment.setArguments(bundle);
                                                alertFragment.show(activity.getSupportFragmentManager(), "");
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_zip:
                                        zipFile(apkObject);
                                        return true;
                                    default:
                                        return false;
                                }
                            });
                        } else if (apkObject.isApk && !apkObject.installed) {
                            popup = new PopupMenu(activity, v);
                            popup.getMenuInflater().inflate(R.menu.menu_apk_not_installed_item, popup.getMenu());
                            popup.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId()) {
                                    case R.id.action_install:
                                        if (activity != null) {
                                            MainActivity.reloadApkFiles = true;
                                            MainActivity.reloadInstalledApps = true;
                                            MainActivity.reloadSystemApps = true;
                                            AppInstallHelper.installApp(activity, apkObject.filePath);
                                        }
                                        return true;
                                    case R.id.action_file_info:
                                        openFileInfo(apkObject);
                                        return true;
                                    case R.id.action_location:
                                        openFileLocation(apkObject.filePath);
                                        return true;
                                    case R.id.action_play_store:
                                        AppInstallHelper.goToMarket(activity, apkObject.packageName);
                                        return true;
                                    case R.id.action_show_content:
                                        openUnzipActivity(new FileObject(apkObject.fileName, apkObject.filePath, apkObject.extension, FileUtils.getIconType(apkObject.extension),
                                                apkObject.fileSize, apkObject.fileLongSize, 0, true, false, 0L));
                                        return true;
                                    case R.id.action_share:
                                        shareFile(apkObject.filePath);
                                        return true;
                                    case R.id.action_delete:
                                        try {
                                            ArrayList<String> selectedItemsPath = new ArrayList<>();
                                            selectedItemsPath.add(apkObject.filePath);
                                            apkObject.selected = true;
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("apk_paths", selectedItemsPath);
                                            DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
                                            delFragment.setArguments(bundle);
                                            delFragment.show(activity.getSupportFragmentManager(), "");
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_extract:
                                        try {
                                            String zipPath = apkObject.filePath;
                                            // In this menu extraction starts directly, without the
                                            // encryption check that the installed and zip menus
                                            // make first.
                                            new ExtractZipTask(zipPath, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_zip:
                                        zipFile(apkObject);
                                        return true;
                                    default:
                                        return false;
                                }
                            });
                        } else if (apkObject.isZip) {
                            popup = new PopupMenu(activity, v);
                            // The zip menu has no install or zip entries; show content and extract
                            // behave as in the installed APK menu, including the encryption check.
                            popup.getMenuInflater().inflate(R.menu.menu_zip_item, popup.getMenu());
                            popup.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId()) {
                                    case R.id.action_file_info:
                                        openFileInfo(apkObject);
                                        return true;
                                    case R.id.action_location:
                                        openFileLocation(apkObject.filePath);
                                        return true;
                                    case R.id.action_share:
                                        shareFile(apkObject.filePath);
                                        return true;
                                    case R.id.action_delete:
                                        try {
                                            ArrayList<String> selectedItemsPath = new ArrayList<>();
                                            selectedItemsPath.add(apkObject.filePath);
                                            apkObject.selected = true;
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("apk_paths", selectedItemsPath);
                                            DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
                                            delFragment.setArguments(bundle);
                                            delFragment.show(activity.getSupportFragmentManager(), "");
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_show_content:
                                        openUnzipActivity(new FileObject(apkObject.fileName, apkObject.filePath, apkObject.extension, FileUtils.getIconType(apkObject.extension),
                                                apkObject.fileSize, apkObject.fileLongSize, 0, true, false, 0L));
                                        return true;
                                    case R.id.action_extract:
                                        try {
                                            String zipPath = apkObject.filePath;
                                            ZipFile zipFile = new ZipFile(zipPath);

                                            if (!zipFile.isEncrypted()) {
                                                new ExtractZipTask(zipPath, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("zip_path", zipPath);
                                                PasswordDialog alertFragment = new PasswordDialog();
                                                alertFragment.setArguments(bundle);
                                                alertFragment.show(activity.getSupportFragmentManager(), "");
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    default:
                                        return false;
                                }
                            });
                        } else if (apkObject.isXapk) {
                            popup = new PopupMenu(activity, v);
                            popup.getMenuInflater().inflate(R.menu.menu_xapk_item, popup.getMenu());
                            popup.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId()) {
                                    case R.id.action_install:
                                        if (activity != null) {
                                            MainActivity.reloadApkFiles = true;
                                            MainActivity.reloadInstalledApps = true;
                                            MainActivity.reloadSystemApps = true;
                                            // XAPK install unpacks the archive next to itself with
                                            // ExtractXapkTask on the thread pool, unlike
                                            // installSelected, which uses the serial executor.
                                            new ExtractXapkTask(apkObject.filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                        return true;
                                    case R.id.action_file_info:
                                        openFileInfo(apkObject);
                                        return true;
                                    case R.id.action_location:
                                        openFileLocation(apkObject.filePath);
                                        return true;
                                    case R.id.action_share:
                                        shareFile(apkObject.filePath);
                                        return true;
                                    case R.id.action_delete:
                                        try {
                                            ArrayList<String> selectedItemsPath = new ArrayList<>();
                                            selectedItemsPath.add(apkObject.filePath);
                                            apkObject.selected = true;
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("apk_paths", selectedItemsPath);
                                            DeleteConfirmDialog delFragment = new DeleteConfirmDialog();
                                            delFragment.setArguments(bundle);
                                            delFragment.show(activity.getSupportFragmentManager(), "");
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_extract:
                                        try {
                                            String zipPath = apkObject.filePath;
                                            new ExtractZipTask(zipPath, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } catch (Throwable ignored) {
                                        }
                                        return true;
                                    case R.id.action_zip:
                                        zipFile(apkObject);
                                        return true;
                                    case R.id.action_show_content:
                                        openUnzipActivity(new FileObject(apkObject.fileName, apkObject.filePath, apkObject.extension, FileUtils.getIconType(apkObject.extension),
                                                apkObject.fileSize, apkObject.fileLongSize, 0, true, false, 0L));
                                        return true;
                                    default:
                                        return false;
                                }
                            });
                        } else {
                            // An item of no known kind, such as an archive extension outside
                            // compressedExtensions, gets no popup, so its button does nothing.
                            return;
                        }
                    }
                    popup.show();
                });

                vHolder.itemView.setOnClickListener(v -> {
                    // A row tap toggles this item's selection and rebinds only its row; the first
                    // tap starts the action mode, and later taps reuse it and only update the
                    // title and menu.
                    if (!apkObject.selected) {
                        apkObject.selected = true;
                    } else {
                        apkObject.selected = false;
                    }

                    notifyItemRangeChanged(position, 1);

                    if (actionMode == null) {
                        // startSupportActionMode may return null, which is why the title and menu
                        // updates below are guarded.
                        actionMode = activity.startSupportActionMode(new ApkActionModeCallback());
                    }

                    if (actionMode != null) {
                        actionMode.setTitle(countSelectedItems() + "/" + getItemCount());
                        // At zero selected all five items hide; otherwise item 4 shows, and items
                        // 0 to 3 follow the first matching rule: a folder shows 1; an archive with
                        // an APK or XAPK shows 1 to 3; archives alone 2 and 3; installed APKs 1 to
                        // 3; uninstalled APKs or XAPKs 0 to 3; anything else 1. A folder plus a
                        // zip thus shows only items 1 and 4.
                        if (countSelected() == 0) {
                            ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                            ActionMenuUtils.setMenuItemVisible(actionMode, 1, false);
                            ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
                            ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
                            ActionMenuUtils.setMenuItemVisible(actionMode, 4, false);
                        } else {
                            if (hasSelectedFolder()) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
                            } else if (hasSelectedArchive() && hasSelectedInstalledApk() ||
                                    hasSelectedArchive() && hasSelectedUninstalledApk() || hasSelectedArchive() && hasSelectedXapk()) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                            } else if (hasSelectedArchive()) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                            } else if (hasSelectedInstalledApk()) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                            } else if (hasSelectedUninstalledApk() || hasSelectedXapk()) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                            } else {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
                            }

                            ActionMenuUtils.setMenuItemVisible(actionMode, 4, true);
                        }
                    }
                });

                // Theme colors for the name text, card and menu button are applied after the type
                // branches and replace the name color set there; the block below then recolors
                // not-installed APKs.
                if (darkMode) {
                    int textColor = AppInstallHelper.getColor(activity, R.color.white);
                    int backgroundColor = AppInstallHelper.getColor(activity, R.color.black_item);
                    vHolder.name.setTextColor(textColor);
                    vHolder.cardLayout.setBackgroundColor(backgroundColor);
                    vHolder.menuButton.setImageResource(R.drawable.ic_item_menu_white);
                    vHolder.menuButton.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
                } else {
                    int textColor = AppInstallHelper.getColor(activity, R.color.black_item);
                    int backgroundColor = AppInstallHelper.getColor(activity, R.color.white);
                    vHolder.name.setTextColor(textColor);
                    vHolder.cardLayout.setBackgroundColor(backgroundColor);
                    vHolder.menuButton.setImageResource(R.drawable.ic_item_menu_black);
                    vHolder.menuButton.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
                }

                // This decides the final name color of a not-installed APK: plain theme text when
                // another version is installed, red otherwise, overwriting both the green set in
                // the branch above and the theme color.
                if (apkObject.isApk && !apkObject.installed) {
                    if (apkObject.isNewVersion || apkObject.isOldVersion) {
                        if (darkMode) {
                            vHolder.name.setTextColor(AppInstallHelper.getColor(activity, R.color.white));
                        } else {
                            vHolder.name.setTextColor(AppInstallHelper.getColor(activity, R.color.black));
                        }
                    } else {
                        int textColor = AppInstallHelper.getColor(activity, R.color.red);
                        vHolder.name.setTextColor(textColor);
                    }
                }
            }

            // Compact mode uses a 32dp icon and selection bar with 12sp text and hides the
            // app-data layout; normal mode uses 42dp with 16 and 14sp text and shows it,
            // overriding what the type branches set. This block also runs when the item at this
            // position is null.
            if (compactMode) {
                vHolder.appDataLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = vHolder.icon.getLayoutParams();
                params.width = AppInstallHelper.dpToPx(32);
                params.height = AppInstallHelper.dpToPx(32);
                vHolder.icon.setLayoutParams(params);
                params = vHolder.selectionBar.getLayoutParams();
                params.width = AppInstallHelper.dpToPx(4);
                params.height = AppInstallHelper.dpToPx(32);
                vHolder.selectionBar.setLayoutParams(params);
                vHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                vHolder.packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                vHolder.version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                vHolder.appDataLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = vHolder.icon.getLayoutParams();
                params.width = AppInstallHelper.dpToPx(42);
                params.height = AppInstallHelper.dpToPx(42);
                vHolder.icon.setLayoutParams(params);
                params = vHolder.selectionBar.getLayoutParams();
                params.width = AppInstallHelper.dpToPx(4);
                params.height = AppInstallHelper.dpToPx(42);
                vHolder.selectionBar.setLayoutParams(params);
                vHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                vHolder.packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                vHolder.version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params without adding it; RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_apk, parent, false);

        return new ApkViewHolder(v);
    }

    /**
     * Refreshes item list and reloads data.
     */
    public void refreshData() {
        try {
            if (activity != null) {
                // The display settings are re-read on every call, even while a scan is running;
                // only the scan itself is skipped while refreshing is true.
                SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                compactMode = preferences.getBoolean("compact_mode", false);
                darkMode = preferences.getBoolean("dark_mode", false);
                toolbarColor = preferences.getInt("tool_bar_color", R.color.blue);
                if (!refreshing) {
                    // Request code 1001 goes to the permission check; without permission nothing
                    // else happens and refreshing stays false, so no scan starts until refreshData
                    // is called again.
                    if (AppInstallHelper.checkStoragePermission(activity, 1001)) {
                        refreshing = true;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        if (emptyLayout != null) {
                            // The scanning placeholder shows only while the list is empty;
                            // ScanFilesTask.onPostExecute hides it again.
                            if (getItemCount() <= 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // The scan folder comes from the path preference, defaulting to
                        // FileUtils.getApkPathFolder, and is created if missing before the scan
                        // reads it.
                        String path = preferences.getString("path", FileUtils.getApkPathFolder());
                        FileUtils.createApkFolder(path);
                        new ScanFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sorts the list of APK objects based on user-defined sorting preferences.
     *
     * @param apkObjects List of APK objects to sort.
     */
    public void sortBy(ArrayList<ApkObject> apkObjects) {
        try {
            // Lists of zero or one item are already in order; larger ones are sorted in place, and
            // any exception leaves the list partly or wholly unsorted with no message.
            if (apkObjects.size() <= 1) {
                return;
            }

            // The first pass sorts by the key picked in AppPreferences.getApkSort, compared
            // against radio-button ids; an unknown id falls back to the app name, and the
            // preference is read on each comparison.
            Collections.sort(apkObjects, (o1, o2) -> {
                AppPreferences appPreferences = new AppPreferences(activity);
                if (appPreferences.getApkSort() == R.id.rbAppName) {
                    return o1.appName.compareToIgnoreCase(o2.appName);
                } else if (appPreferences.getApkSort() == R.id.rbAppSize) {
                    // Size sorts descending: with o1 at 5 and o2 at 9 the result is 1, so the
                    // 9-byte file comes first.
                    return (o2.fileLongSize < o1.fileLongSize ? -1 : (o2.fileLongSize == o1.fileLongSize ? 0 : 1));
                } else if (appPreferences.getApkSort() == R.id.rbAppPackage) {
                    return o1.packageName.compareToIgnoreCase(o2.packageName);
                } else if (appPreferences.getApkSort() == R.id.rbAppVersion) {
                    // Version names compare as text, descending and ignoring case, so 9.0 sorts
                    // ahead of 10.0 because the character 9 is greater than 1.
                    return o2.versionName.compareToIgnoreCase(o1.versionName);
                } else if (appPreferences.getApkSort() == R.id.rbAppInstalled) {
                    // Newest installed first; rbAppUpdated below does the same with the update
                    // time.
                    return Long.compare(o2.installedTime, o1.installedTime);
                } else if (appPreferences.getApkSort() == R.id.rbAppUpdated) {
                    return Long.compare(o2.updatedTime, o1.updatedTime);
                } else if (appPreferences.getApkSort() == R.id.rbAppNotInstalled) {
                    // Not installed here means an apk extension, not installed and no other
                    // version installed; Boolean.compare with swapped arguments puts such items
                    // first, because true orders after false.
                    boolean o2NotInstalledAndExtensionMatched = !o2.installed && o2.extension.equalsIgnoreCase("apk") && !o2.isOldVersion && !o2.isNewVersion;
                    boolean o1NotInstalledAndExtensionMatched = !o1.installed && o1.extension.equalsIgnoreCase("apk") && !o1.isOldVersion && !o1.isNewVersion;
                    return Boolean.compare(o2NotInstalledAndExtensionMatched, o1NotInstalledAndExtensionMatched);
                } else if (appPreferences.getApkSort() == R.id.rbDateNewest) {
                    return Long.compare(o2.modifiedTime, o1.modifiedTime);
                } else if (appPreferences.getApkSort() == R.id.rbZipFile) {
                    // Archives from the same six extensions as hasSelectedArchive sort first, and
                    // XAPKs do the same under rbXapkFile.
                    boolean o2ArchiveMatched = o2.extension.equalsIgnoreCase("zip") || o2.extension.equalsIgnoreCase("rar") || o2.extension.equalsIgnoreCase("7z")
                            || o2.extension.equalsIgnoreCase("ace") || o2.extension.equalsIgnoreCase("tar") || o2.extension.equalsIgnoreCase("tgz");
                    boolean o1ArchiveMatched = o1.extension.equalsIgnoreCase("zip") || o1.extension.equalsIgnoreCase("rar") || o1.extension.equalsIgnoreCase("7z")
                            || o1.extension.equalsIgnoreCase("ace") || o1.extension.equalsIgnoreCase("tar") || o1.extension.equalsIgnoreCase("tgz");
                    return Boolean.compare(o2ArchiveMatched, o1ArchiveMatched);
                } else if (appPreferences.getApkSort() == R.id.rbXapkFile) {
                    return Boolean.compare(o2.extension.equalsIgnoreCase("xapk"), o1.extension.equalsIgnoreCase("xapk"));
                }

                return o1.appName.compareToIgnoreCase(o2.appName);
            });

            // Keep folders first
            Collections.sort(apkObjects, (o1, o2) -> Boolean.compare(o2.isFolder, o1.isFolder));
        } catch (Throwable ignored) {
        }
    }

    /**
     * ViewHolder for APK items, holding all relevant views.
     */
    public static class ApkViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout appDataLayout;
        public LinearLayout cardLayout;
        public LinearLayout selectionBar;
        public ImageView icon;
        public ImageButton menuButton;
        public TextView name;
        public TextView packageName;
        public TextView version;
        public TextView installedUpdatedText;
        public TextView newBadge;

        /**
         * Views are looked up once per holder and reused for every row this holder binds.
         */
        public ApkViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.ivApkIcon);
            name = v.findViewById(R.id.tvName);
            packageName = v.findViewById(R.id.tvPackage);
            version = v.findViewById(R.id.tvVersion);
            selectionBar = v.findViewById(R.id.llItemSelected);
            cardLayout = v.findViewById(R.id.llCard);
            menuButton = v.findViewById(R.id.popUpMenu);
            installedUpdatedText = v.findViewById(R.id.tvInstalledUpdated);
            newBadge = v.findViewById(R.id.tvNew);
            appDataLayout = v.findViewById(R.id.llAppData);
        }
    }

    /**
     * Action mode callback to handle multi-selection menu actions for APKs and folders.
     */
    public class ApkActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start with the menu_apk_action_bar items;
            // ActionMenuUtils later addresses those items by index 0 to 4.
            mode.getMenuInflater().inflate(R.menu.menu_apk_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework nothing changed here; the adapter changes item
            // visibility directly instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();

            // Actions run only with a selection, except the "select" item;
            // otherwise the action mode is left.
            if (!hasSelection(ApkListAdapter.this) && itemId != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }

            switch (itemId) {
                case R.id.action_select:
                    // Select works as a toggle: allSelected is first recomputed from the real
                    // count, then either every row is selected or clearSelection deselects all.
                    // With 10 rows and 10 selected it clears them; with 4 of 10 it selects the
                    // remaining 6.
                    int selected = countSelectedItems();
                    if (selected < getItemCount()) {
                        allSelected = false;
                    } else if (selected == getItemCount()) {
                        allSelected = true;
                    }
                    if (!allSelected) {
                        for (int i = 0; i < getItemCount(); i++) {
                            if (!items.get(i).selected) {
                                items.get(i).selected = true;
                            }
                        }
                        allSelected = true;
                        if (actionMode != null) {
                            // After selecting all rows the count is zero only for an empty list;
                            // the rules otherwise match the row tap, except that a selected folder
                            // has no rule of its own here.
                            if (countSelected() == 0) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 1, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
                                ActionMenuUtils.setMenuItemVisible(actionMode, 4, false);
                            } else {
                                if (hasSelectedArchive() && hasSelectedInstalledApk()) {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                                } else if (hasSelectedArchive() && hasSelectedUninstalledApk() || hasSelectedArchive() && hasSelectedXapk()) {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                                } else if (hasSelectedArchive()) {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                                } else if (hasSelectedInstalledApk()) {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                                } else if (hasSelectedUninstalledApk() || hasSelectedXapk()) {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, true);
                                } else {
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 1, true);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 2, false);
                                    ActionMenuUtils.setMenuItemVisible(actionMode, 3, false);
                                }
                                ActionMenuUtils.setMenuItemVisible(actionMode, 4, true);
                            }
                        }
                        // A null payload makes this a full rebind of every row, redrawing all
                        // selection bars.
                        notifyItemRangeChanged(0, getItemCount(), null);
                    } else {
                        clearSelection();
                    }
                    // The title is refreshed after either branch, reading for instance 10/10 after
                    // select-all or 0/10 after clearing.
                    mode.setTitle(countSelectedItems() + "/" + getItemCount());
                    return true;
                case R.id.action_delete:
                    deleteSelected();
                    return true;
                case R.id.action_share:
                    shareSelected();
                    return true;
                case R.id.action_install:
                    installSelected();
                    installSelected();
                    return true;
                case R.id.action_unzip:
                    // Only the first selected row in list order is extracted and any others are
                    // ignored; an encrypted archive goes through PasswordDialog instead.
                    int pos = 0;
                    boolean hasSelected = false;
                    for (int i = 0; i < getItemCount(); i++) {
                        if (items.get(i).selected) {
                            hasSelected = true;
                            pos = i;
                            break;
                        }
                    }
                    if (hasSelected) {
                        try {
                            String zipPath = items.get(pos).filePath;
                            ZipFile zipFile = new ZipFile(zipPath);
                            if (!zipFile.isEncrypted()) {
                                new ExtractZipTask(zipPath, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("zip_path", zipPath);
                                PasswordDialog alertFragment = new PasswordDialog();
                                alertFragment.setArguments(bundle);
                                alertFragment.show(activity.getSupportFragmentManager(), "");
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // The action mode closes whether or not extraction started.
                    closeActionMode();
                    return true;
                case R.id.action_zip:
                    zipSelected();
                    return true;
                default:
                    // Any other id clears the selection, ends the mode and reports the click as
                    // unhandled.
                    clearSelection();
                    mode.finish();
                    actionMode = null;
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The framework calls this whenever the mode ends, including through its close button,
            // so no row stays marked once the bar is gone.
            ApkListAdapter.resetSelection(ApkListAdapter.this);
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * AsyncTask to delete selected files in the background.
     */
    public static class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<String> filePaths;

        public DeleteFilesTask(ArrayList<String> filePaths) {
            this.filePaths = filePaths;
        }

        @Override
        protected void onPreExecute() {
            // progressBar is the static bar of the adapter created last.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // One try surrounds the whole loop, so the first failing delete silently stops the
                // remaining ones.
                for (String path : filePaths) {
                    FileUtils.delete(path);
                }
            } catch (Throwable ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Rescans the adapter created last so deleted files drop out of its lists; if a scan
            // is already running, refreshData starts no new one.
            instance.refreshData();
        }
    }

    /**
     * AsyncTask that resolves package, version and size details for the listed items.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadApkInfoTask extends AsyncTask<Void, Void, Void> {

        // The loop works on copies taken on the main thread, where rows are bound and the filter
        // refills items meanwhile; the shared lists are sorted in onPostExecute.
        public ArrayList<ApkObject> items = new ArrayList<>(ApkListAdapter.this.items), allItems = new ArrayList<>(ApkListAdapter.this.allItems);

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // activity is the static field, read here on the worker thread.
                if (activity != null && items != null) {
                    // Flags for getInstalledApplications: application metadata plus shared library
                    // files.
                    final int TYPE_FLAGS = PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES;
                    PackageHelper appInfoHelper = new PackageHelper(activity);
                    for (int i = 0; i < items.size(); i++) {
                        ApkObject apkObject = items.get(i);

                        // The ApkObjects are shared with the adapter's lists, so the field writes
                        // below show up there at once; pos and allPos only locate the object in
                        // the two copies.
                        int pos = items.indexOf(apkObject);
                        int allPos = allItems.indexOf(apkObject);
                        if (apkObject.isFolder) {
                            // FOLDER
                            File folder = new File(apkObject.filePath);
                            // Size comes from FileUtils.getFileSize over the folder, while the
                            // count covers direct children only; 3 children give the size text
                            // followed by " / 3 " and the plural element string, an empty folder
                            // gets no suffix, and an unlistable folder keeps its old values.
                            long size = FileUtils.getFileSize(folder);
                            String finalSize = FileUtils.fileSizeToMb(size);
                            String totalElements = "";
                            File[] listFiles = folder.listFiles();
                            if (listFiles != null) {
                                int elements = listFiles.length;

                                if (elements == 1) {
                                    totalElements = " / " + elements + " " + activity.getString(R.string.element);
                                } else if (elements > 1) {
                                    totalElements = " / " + elements + " " + activity.getString(R.string.elements);
                                }

                                apkObject.setFileLongSize(size);
                                apkObject.setFileSize(finalSize + totalElements);
                            }
                        } else if (apkObject.isApk) {
                            // APK
                            String versionName = "";
                            try {
                                PackageManager pm = appInfoHelper.context.getPackageManager();
                                // versionName stays empty when the archive cannot be parsed or
                                // reading it throws.
                                PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkObject.filePath, 0);

                                if (pkgInfo != null) {
                                    versionName = pkgInfo.versionName;
                                }

                            } catch (Throwable ignored) {
                            }

                            String packageName = appInfoHelper.getPackageNameFromApkFile(apkObject.filePath);
                            boolean installed = false;
                            try {
                                // Installed means some installed application has this package
                                // name, ignoring case, and getAppVersion reports the same version
                                // name as the archive; the loop stops at the first match, so an
                                // installed package with a different version name is not installed
                                // here.
                                final List<ApplicationInfo> packages = appInfoHelper.context.getPackageManager().getInstalledApplications(TYPE_FLAGS);
                                if (packages.size() > 0) {
                                    int j = 0;
                                    while (j < packages.size() && !installed) {
                                        String installedVersion = appInfoHelper.getAppVersion(packageName);
                                        if (packages.get(j).packageName.equalsIgnoreCase(packageName) && installedVersion.equalsIgnoreCase(versionName)) {
                                            installed = true;
                                        }
                                        j++;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            long installedVersionCode = 0;
                            try {
                                // getPackageInfo throws NameNotFoundException for a package that
                                // is not installed, leaving the code at 0; from Android P the long
                                // version code is read, before that the int field.
                                PackageInfo installedInfo = appInfoHelper.context.getPackageManager().getPackageInfo(packageName, 0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    installedVersionCode = installedInfo.getLongVersionCode();
                                } else {
                                    installedVersionCode = installedInfo.versionCode;
                                }
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                            long archiveVersionCode = 0;
                            try {
                                PackageInfo pkgInfo = appInfoHelper.context.getPackageManager().getPackageArchiveInfo(apkObject.filePath, 0);
                                if (pkgInfo != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        archiveVersionCode = pkgInfo.getLongVersionCode();
                                    } else {
                                        archiveVersionCode = pkgInfo.versionCode;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            if (installed) {
                                apkObject.icon = appInfoHelper.getIcon(packageName);
                            }

                            // Both codes must be known (non-zero) to compare: installed 5 with
                            // archive 7 marks this file newer, installed 7 with archive 5 marks it
                            // older, and equal codes mark neither.
                            if (installedVersionCode != 0 && archiveVersionCode != 0 && installedVersionCode < archiveVersionCode) {
                                apkObject.isNewVersion = true;
                            }

                            if (installedVersionCode != 0 && archiveVersionCode != 0 && installedVersionCode > archiveVersionCode) {
                                apkObject.isOldVersion = true;
                            }

                            // The icon is taken from the installed package when one matches by
                            // name and version or differs only in version code; otherwise the
                            // generic APK icon set by the scan stays.
                            if (installed || (apkObject.isOldVersion || apkObject.isNewVersion)) {
                                apkObject.icon = appInfoHelper.getIcon(packageName);
                            }

                            // App name, dates and times are looked up by package name even when
                            // nothing is installed; whatever PackageHelper returns then decides
                            // what the row shows.
                            apkObject.appName = appInfoHelper.getAppName(packageName);
                            apkObject.packageName = packageName;
                            apkObject.installed = installed;
                            apkObject.versionName = versionName;
                            apkObject.installedDate = appInfoHelper.getInstalledDate(packageName);
                            apkObject.updatedDate = appInfoHelper.getUpdatedDate(packageName);
                            apkObject.installedTime = appInfoHelper.getInstalledTime(packageName);
                            apkObject.updatedTime = appInfoHelper.getUpdatedTime(packageName);
                        }
                        // Runs for every item but folders after the type branches and rebuilds the
                        // size text from fileLongSize; a folder keeps its element count suffix.
                        if (!apkObject.isFolder) {
                            apkObject.setFileSize(FileUtils.fileSizeToMb(apkObject.fileLongSize));
                        }
                        // Puts the object back into the task's copies only; pos and allPos are -1
                        // when indexOf finds nothing.
                        if (pos > -1) {
                            items.set(pos, apkObject);
                        }
                        if (allPos > -1) {
                            allItems.set(allPos, apkObject);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Any exception ends the loop early: items already processed keep their new data and
            // the rest keep the values from the scan.
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Both lists are sorted again, because the names, packages and times filled in
            // by doInBackground change the order for most sort keys.
            sortBy(ApkListAdapter.this.items);
            sortBy(ApkListAdapter.this.allItems);
            // Each row is rebound at its current position, which also brings the re-sorted order
            // onto the screen.
            notifyItemRangeChanged(0, getItemCount());
            // Ends the refresh cycle: clears refreshing and may hide the shared progress bar.
            updateEmptyState(ApkListAdapter.this);
        }
    }

    /**
     * AsyncTask to scan storage for available APKs and folders.
     */
    @SuppressLint("StaticFieldLeak")
    public class ScanFilesTask extends AsyncTask<Void, Void, ArrayList<ApkObject>> {

        @Override
        protected ArrayList<ApkObject> doInBackground(Void... voids) {
            // The result is built in two parts: the direct subfolders of the path preference when
            // get_show_folders is on (the default), then files found either under every detected
            // storage root or, by default, under the path folder alone.
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            ArrayList<ApkObject> apkObjects = new ArrayList<>();
            boolean showFolders = preferences.getBoolean("get_show_folders", true);
            if (showFolders) {
                String folderPath = preferences.getString("path", FileUtils.getApkPathFolder());
                File folder = new File(folderPath);
                File[] listFiles = folder.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        if (file != null && file.isDirectory()) {
                            ApkObject apkObject = new ApkObject();
                            apkObject.isFolder = true;
                            apkObject.setFileName(file.getName());
                            apkObject.setPath(file.getAbsolutePath());
                            apkObject.icon = AppInstallHelper.getDrawable(activity, R.drawable.ic_folder_yellow);
                            apkObjects.add(apkObject);
                        }
                    }
                }
            }
            preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            boolean searchAllAPK = preferences.getBoolean("search_all_apk", false);
            if (searchAllAPK) {
                ArrayList<String> paths = new ArrayList<>();
                // Roots start with primary external storage; each location named by an environment
                // variable is added only when FileUtils.areNameListsDifferent finds its listing
                // differs from the primary one, so a mount mirroring primary storage is not
                // scanned twice.
                File primarySdCard = Environment.getExternalStorageDirectory();
                paths.add(primarySdCard.getAbsolutePath());
                String EXTERNAL_STORAGE = System.getenv("EXTERNAL_STORAGE");
                if (EXTERNAL_STORAGE != null) {
                    File secondary = new File(EXTERNAL_STORAGE);
                    if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), secondary.listFiles())) {
                        paths.add(EXTERNAL_STORAGE);
                    }
                }

                String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
                if (SECONDARY_STORAGE != null) {
                    File secondary = new File(SECONDARY_STORAGE);
                    if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), secondary.listFiles())) {
                        paths.add(SECONDARY_STORAGE);
                    }
                }

                String EMULATED_STORAGE_TARGET = System.getenv("EMULATED_STORAGE_TARGET");
                if (EMULATED_STORAGE_TARGET != null) {
                    File secondary = new File(EMULATED_STORAGE_TARGET);
                    if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), secondary.listFiles())) {
                        paths.add(EMULATED_STORAGE_TARGET);
                    }
                }

                // Card locations are guessed by joining each storage root with each external card
                // name and alias; each candidate must be absent from paths, pass isFolderCreatable
                // and differ from primary storage.
                for (int i = 0; i < FileConstants.storageRoots.size(); i++) {
                    for (int j = 0; j < FileConstants.externalSdNames.size(); j++) {
                        for (int k = 0; k < FileConstants.externalSdAliases.size(); k++) {
                            File f = new File(FileConstants.storageRoots.get(i) + FileConstants.externalSdNames.get(j), FileConstants.externalSdAliases.get(k));
                            if (FileUtils.notInList(f.getAbsolutePath(), paths) && FileUtils.isFolderCreatable(f.getAbsolutePath())) {
                                if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), f.listFiles())) {
                                    paths.add(f.getAbsolutePath());
                                }
                            }
                        }

                        // Under the /storage/ root, any child whose name contains a hyphen is also
                        // taken, under the same three conditions.
                        if (FileConstants.storageRoots.get(i).equalsIgnoreCase("/storage/")) {
                            File storageRoot = new File(FileConstants.storageRoots.get(i));
                            File[] listFolders = storageRoot.listFiles();
                            if (listFolders != null) {
                                for (File file : listFolders) {
                                    if (FileUtils.notInList(file.getAbsolutePath(), paths) && FileUtils.isFolderCreatable(file.getAbsolutePath())) {
                                        if (file.getName().contains("-")) {
                                            if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), file.listFiles())) {
                                                paths.add(file.getAbsolutePath());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            File f = new File(FileConstants.storageRoots.get(i), FileConstants.externalSdNames.get(j));
                            if (FileUtils.notInList(f.getAbsolutePath(), paths) && FileUtils.isFolderCreatable(f.getAbsolutePath())) {
                                if (FileUtils.areNameListsDifferent(primarySdCard.listFiles(), f.listFiles())) {
                                    paths.add(f.getAbsolutePath());
                                }
                            }
                        }
                    }
                }

                // Each collected root is walked recursively into the same list.
                for (String path : paths) {
                    if (path != null) {
                        scanDirectory(apkObjects, new File(path));
                    }
                }
            } else {
                // Without search_all_apk only the path folder is walked, recursively, so files
                // inside the listed subfolders also appear.
                String filePath = preferences.getString("path", FileUtils.getApkPathFolder());
                scanDirectory(apkObjects, new File(filePath));
            }
            return apkObjects;
        }

        /**
         * Recursively scans a directory for supported files.
         *
         * @param apkObjects List to populate with found files.
         * @param directory  Starting directory to scan.
         */
        public final void scanDirectory(ArrayList<ApkObject> apkObjects, File directory) {
            try {
                File[] listFiles = directory.listFiles();
                // A directory that cannot be listed is skipped; an exception stops the walk of
                // this directory only, and entries already added stay.
                if (listFiles == null) {
                    return;
                }

                for (File file : listFiles) {
                    if (file == null) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        scanDirectory(apkObjects, file);
                    } else {
                        scanFile(apkObjects, file);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Checks and adds a file to the list if it's a supported extension.
         *
         * @param apkObjects List to add the file to.
         * @param file       File to evaluate.
         */
        public final void scanFile(ArrayList<ApkObject> apkObjects, File file) {
            // A file is kept when its extension is in FileConstants.archiveExtensions or equals
            // the apk_extension preference, which defaults to .apk and is reduced to its
            // extension.
            boolean isArchive = false;
            boolean isCompressed = false;
            String extension = FileUtils.getFileExtension(file.getName());
            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            String apkExtension = FileUtils.getFileExtension(sp.getString("apk_extension", ".apk"));
            for (int i = 0; i < FileConstants.archiveExtensions.length; i++) {
                if (extension.equalsIgnoreCase(FileConstants.archiveExtensions[i])) {
                    isArchive = true;
                    break;
                }
            }
            if (isArchive || extension.equalsIgnoreCase(apkExtension)) {
                ApkObject apkObject = new ApkObject();
                // Kept files get a kind: apk for apk or the custom extension, then xapk, then zip
                // when the extension is in compressedExtensions; an archive extension in none of
                // these is kept with no kind flag and no icon.
                if (extension.equalsIgnoreCase("apk") || extension.equalsIgnoreCase(apkExtension)) {
                    apkObject.icon = AppInstallHelper.getDrawable(activity, R.drawable.ic_apk_file);
                    apkObject.isApk = true;
                } else if (extension.equalsIgnoreCase("xapk")) {
                    apkObject.icon = AppInstallHelper.getDrawable(activity, R.drawable.ic_xapk_file);
                    apkObject.isXapk = true;
                } else {
                    for (int j = 0; j < FileConstants.compressedExtensions.length; j++) {
                        if (extension.equalsIgnoreCase(FileConstants.compressedExtensions[j])) {
                            isCompressed = true;
                            break;
                        }
                    }

                    if (isCompressed) {
                        apkObject.icon = AppInstallHelper.getDrawable(activity, R.drawable.ic_zip_file);
                        apkObject.isZip = true;
                    }
                }
                apkObject.modifiedTime = file.lastModified();
                apkObject.filePath = file.getAbsolutePath();
                apkObject.fileName = file.getName();
                apkObject.extension = FileUtils.getFileExtension(file.getName());
                // Only the raw byte length is stored here; LoadApkInfoTask turns it into size
                // text.
                apkObject.fileLongSize = file.length();
                apkObjects.add(apkObject);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ApkObject> arrayList) {
            // Both lists are replaced in place with the scan result, and rows show at once in scan
            // order; LoadApkInfoTask then fills in the details and sorts. With nothing found the
            // cycle ends here through updateEmptyState.
            if (getEmptyLayout(ApkListAdapter.this) != null) {
                getEmptyLayout(ApkListAdapter.this).setVisibility(View.GONE);
            }
            if (items != null) {
                items.clear();
                items.addAll(arrayList);
                notifyDataSetChanged();
            }
            if (allItems != null) {
                allItems.clear();
                allItems.addAll(arrayList);
            }
            if (getItemCount() > 0) {
                new LoadApkInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                updateEmptyState(ApkListAdapter.this);
            }
        }
    }

    /**
     * AsyncTask to extract XAPK contents and trigger installation.
     */
    @SuppressLint("StaticFieldLeak")
    public class ExtractXapkTask extends AsyncTask<Void, Void, String> {

        public String filePath;

        public ExtractXapkTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String extractedPath = null;
            try {
                ZipFile zipFile = new ZipFile(filePath);
                File xapkFile = new File(filePath);
                // The output folder is the XAPK's own folder plus its name without extension, so
                // /x/game.xapk unpacks into /x/game.
                String parentPath = xapkFile.getParent() + File.separator + FileUtils.removeExtension(zipFile.getFile().getName());
                FileUtils.createApkFolder(parentPath);
                zipFile.extractAll(parentPath);
                // extractedPath stays null on any failure, and onPostExecute then does nothing.
                extractedPath = parentPath;
            } catch (Throwable ignored) {
            }
            return extractedPath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (path != null) {
                File[] xapkFiles = new File(path).listFiles();
                if (xapkFiles != null) {
                    XapkInstaller installer = new XapkInstaller(activity, progressBar);
                    int apkCount = 0;
                    for (File file : xapkFiles) {
                        boolean isApk = false;
                        try {
                            String fileName = file.getName();
                            // Counts top-level entries whose text after the last dot is apk,
                            // ignoring case; a name without a dot is compared whole, so an entry
                            // named apk also counts.
                            isApk = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase().equalsIgnoreCase("apk");
                        } catch (Throwable ignored) {
                        }
                        if (isApk) {
                            apkCount++;
                        }
                    }

                    boolean androidFolder = false;
                    for (File file : xapkFiles) {
                        // An android folder is any top-level directory whose lower-cased name
                        // contains "android".
                        if (file.isDirectory() && file.getName().toLowerCase().contains("android")) {
                            androidFolder = true;
                            break;
                        }
                    }
                    // Install route by contents. Several APKs plus an "android" folder go to
                    // MoveAndInstallTask with the file list and false. Several APKs without one go to
                    // installXapk. At most one APK with such a folder goes to
                    // MoveAndInstallTask with no list and true. Anything else shows the failure
                    // toast. In the folder routes, any empty lookup result stops without a
                    // message.
                    if (apkCount > 1 && androidFolder) {
                        // The data goes to the parent of the android folder found among the
                        // external storage entries, together with the APK path and the extracted
                        // android folder.
                        String apkPath = FileUtils.getApkFromFileList(xapkFiles);
                        if (!apkPath.isEmpty()) {
                            String xapkAndroidPath = FileUtils.getAndroidFolderFromFileList(xapkFiles);
                            if (!xapkAndroidPath.isEmpty()) {
                                File externalFiles = new File(FileUtils.getExternalStorage());
                                File[] files = externalFiles.listFiles();
                                if (files != null) {
                                    String androidPath = FileUtils.getAndroidFolderFromFileList(files);
                                    if (!androidPath.isEmpty()) {
                                        File androidFolderPath = new File(androidPath);
                                        if (androidFolderPath.getParent() != null && !androidFolderPath.getParent().isEmpty()) {
                                            installer.new MoveAndInstallTask(installer.progressBar, xapkFiles, androidFolderPath.getParent(),
                                                    xapkAndroidPath, apkPath, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (apkCount > 1) {
                        // Several APKs without data folders are handed to
                        // XapkInstaller.installXapk with the whole extracted listing.
                        installer.installXapk(xapkFiles);
                    } else {
                        if (androidFolder) {
                            String apkPath = FileUtils.getApkFromFileList(xapkFiles);
                            if (!apkPath.isEmpty()) {
                                String xapkAndroidPath = FileUtils.getAndroidFolderFromFileList(xapkFiles);
                                if (!xapkAndroidPath.isEmpty()) {
                                    File externalFiles = new File(FileUtils.getExternalStorage());
                                    File[] files = externalFiles.listFiles();
                                    if (files != null) {
                                        String androidPath = FileUtils.getAndroidFolderFromFileList(files);
                                        if (!androidPath.isEmpty()) {
                                            File androidFolderPath = new File(androidPath);
                                            if (androidFolderPath.getParent() != null && !androidFolderPath.getParent().isEmpty()) {
                                                installer.new MoveAndInstallTask(installer.progressBar, null, androidFolderPath.getParent(),
                                                        xapkAndroidPath, apkPath, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // On this failure route the progress bar is hidden here before the
                            // toast, since no installer task will take over.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            Toast.makeText(activity, activity.getString(R.string.xapk_install_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * AsyncTask to extract ZIP files, optionally with a password.
     */
    public static class ExtractZipTask extends AsyncTask<Void, Void, Void> {

        public String zipPath;
        public String password;

        public ExtractZipTask(String zipPath, String password) {
            this.zipPath = zipPath;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ZipFile zipFile;
                // password must be non-null; an empty one opens the archive without a password.
                if (password.isEmpty()) {
                    zipFile = new ZipFile(zipPath);
                } else {
                    zipFile = new ZipFile(zipPath, password.toCharArray());
                }
                SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                // Extracts into the path preference folder, under a subfolder named after the
                // archive without its extension, so docs.zip lands in a folder named docs there.
                File parentPath = new File(sp.getString("path", FileUtils.getApkPathFolder()), FileUtils.removeExtension(zipFile.getFile().getName()));
                // setRunInThread(false) makes zip4j extract synchronously on this worker thread,
                // so onPostExecute runs only after extraction has ended.
                zipFile.setRunInThread(false);
                zipFile.extractAll(parentPath.getPath());
            } catch (Throwable ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Rescans so the extracted files appear; the refresh runs even when extraction failed.
            instance.refreshData();
            // The completion notification is sent only when the notify preference is on, which it
            // is not by default.
            boolean showNotification = preferences.getBoolean("notify", false);
            if (showNotification) {
                NotificationManager notificationManager;
                String CHANNEL_ID = "notify_unzip";
                CharSequence name = "unzip";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID);
                builder.setSmallIcon(R.drawable.ic_stat_noti);
                builder.setContentTitle(activity.getString(R.string.unzip_done));
                builder.setContentText(FileUtils.getApkPathFolder());
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setChannelId(CHANNEL_ID);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // From Android O a notification needs an existing channel, so the channel is
                    // created first (repeating it with the same id has no further effect); notify
                    // id 2 makes each later unzip replace the previous notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                    }
                    notificationManager.notify(2, notification);
                }
            }
        }
    }

    /**
     * Dialog to confirm deletion of selected files.
     */
    public static class DeleteConfirmDialog extends DialogFragment {

        /**
         * The fragment manager needs an empty public constructor to recreate the dialog, so the
         * paths travel in the arguments bundle instead.
         */
        public DeleteConfirmDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View view = null;
                try {
                    ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_delete, rootView, false);
                } catch (Throwable t) {
                    try {
                        dismiss();
                    } catch (Throwable ignored) {
                    }
                }
                if (view != null) {
                    SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    // Both buttons use the toolbar color preference, resolved from its resource
                    // id.
                    int toolbarColor = AppInstallHelper.getColor(getActivity(), sp.getInt("tool_bar_color", R.color.blue));
                    Button btnDelete = view.findViewById(R.id.btnDelete);
                    btnDelete.setTextColor(toolbarColor);
                    btnDelete.setOnClickListener(v -> {
                        Bundle bundle = getArguments();
                        if (bundle != null) {
                            ArrayList<String> filePaths = bundle.getStringArrayList("apk_paths");
                            if (filePaths != null) {
                                // Deletion runs on the thread pool; then the action mode of the
                                // adapter created last is closed, which clears its selection. The
                                // dialog closes whether or not a path list was present.
                                new DeleteFilesTask(filePaths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                ApkListAdapter adapter = instance;
                                if (adapter != null) {
                                    adapter.closeActionMode();
                                }
                            }
                        }
                        try {
                            dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnCancel.setTextColor(toolbarColor);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    try {
                        // builder.show creates and shows the dialog at once; its window then gets
                        // the dialog_bg background and a 300dp width. If showing throws, an
                        // unshown dialog with the same styling is returned instead.
                        Dialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable t) {
                        Dialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            // Reached when there is no activity or the view failed to inflate; the base class then
            // builds a plain dialog.
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Dialog that prompts the user for a password to extract a protected ZIP file.
     */
    public static class PasswordDialog extends DialogFragment {

        public PasswordDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View view = null;
                try {
                    ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                    view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, rootView, false);
                } catch (Throwable t) {
                    try {
                        dismiss();
                    } catch (Throwable ignored) {
                    }
                }
                if (view != null) {
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        // zip_path comes from the arguments; without a bundle the buttons get no
                        // listeners, and the dialog still shows.
                        String zipPath = bundle.getString("zip_path");
                        EditText etPassword = view.findViewById(R.id.etZipPassword);
                        Button btnOk = view.findViewById(R.id.btnOk);
                        btnOk.setOnClickListener(v -> {
                            // An empty password just closes the dialog without extracting;
                            // otherwise MainActivity's progress bar is shown and ExtractZipTask
                            // opens the archive with the typed text.
                            if (!etPassword.getText().toString().isEmpty()) {
                                ProgressBar mainProgressBar = MainActivity.progressBar;
                                if (mainProgressBar != null) {
                                    mainProgressBar.setVisibility(View.VISIBLE);
                                }
                                new ExtractZipTask(zipPath, etPassword.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            try {
                                dismiss();
                            } catch (Throwable ignored) {
                            }
                        });

                        Button btnCancel = view.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(v -> {
                            try {
                                dismiss();
                            } catch (Throwable ignored) {
                            }
                        });
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    try {
                        Dialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable t) {
                        Dialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    }
                }
            }
            // Reached when there is no activity or inflation failed, leaving the base class to
            // build a plain dialog.
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
