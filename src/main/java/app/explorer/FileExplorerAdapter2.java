/*
 * Shows the entries of one folder in a RecyclerView and lets the user open, filter, select, share,
 * copy, rename and delete them. The constructor reads the saved folder from SharedPreferences and
 * calls refreshData. refreshData starts LoadFilesTask, which lists and sorts the folder off the
 * main thread and then fills the two static lists, displayedFiles and allFiles. UpdateSizesTask
 * then measures the folders and redraws the rows. The filter rebuilds displayedFiles from
 * allFiles. Selection lives in each FileObject's selected flag and drives the action mode menu.
 * The static fields let the delete and rename dialog fragments reach the latest adapter and its
 * lists through instance.
 */
package app.explorer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileConstants;
import app.files2.FileUtils;
import app.files2.PackageHelper;
import app.util.AppInstallHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import com.obriria.apkextractor.FileExplorerActivity;
import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;
import com.obriria.apkextractor.UnzipActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import object.FileObject;

/**
 * Extends the raw RecyclerView.Adapter type, so onBindViewHolder casts each holder to
 * FileViewHolder, which onCreateViewHolder is the one place to create.
 */
public class FileExplorerAdapter2 extends RecyclerView.Adapter implements Filterable {
    /**
     * Rows currently shown. Adapter positions are indexes into this list. It is static, so each
     * new adapter's constructor replaces the list the dialog fragments see.
     */
    public static ArrayList<FileObject> displayedFiles;
    /**
     * Full listing of the current folder. The filter reads from this list, and delete and rename
     * keep it in step with displayedFiles.
     */
    public static ArrayList<FileObject> allFiles;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout emptyView;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    /**
     * Non-null while the selection bar is open. Its menu items are addressed by index 0 to 3
     * throughout this class. Every path that finishes the mode resets it to null.
     */
    public static ActionMode actionMode;
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter2 instance;
    /**
     * Read once in the constructor. FileViewHolder and onBindViewHolder use it to pick the row
     * colours.
     */
    public static boolean darkMode;
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    /**
     * Set true by refreshData and set back to false by updateEmptyView. While it is true,
     * refreshData ignores new paths and getFilter hands out a filter that does nothing.
     */
    public boolean loading;
    /**
     * Tracks whether the last select action selected every row. The select action recomputes it
     * from countSelected before it toggles.
     */
    public boolean selectAll = false;
    /**
     * A colour resource id, not a colour value. It is resolved with AppInstallHelper.getColor
     * wherever a selected row is painted.
     */
    public int toolbarColor;
    public TextView pathView;
    public ImageView homeIcon;

    /**
     * All fields are set before refreshData runs, because refreshData and LoadFilesTask read
     * activity, emptyView, pathView and homeIcon. The two static lists are recreated here, so an
     * earlier adapter loses its rows.
     */
    public FileExplorerAdapter2(AppCompatActivity activity, LinearLayout emptyView, TextView pathView, ImageView homeIcon, ProgressBar progressBar) {
        this.pathView = pathView;
        this.homeIcon = homeIcon;
        // Must be false here, or refreshData would drop the first path.
        loading = false;
        displayedFiles = new ArrayList<>();
        allFiles = new ArrayList<>();
        FileExplorerAdapter2.activity = activity;
        FileExplorerAdapter2.emptyView = emptyView;
        FileExplorerAdapter2.progressBar = progressBar;
        instance = this;
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        darkMode = prefs.getBoolean("dark_mode", false);
        toolbarColor = prefs.getInt("tool_bar_color", R.color.blue);
        // Starts in the last opened folder. FileUtils.getApkPathFolder() is used when no folder
        // has been saved yet.
        String mFilesDirectory = prefs.getString("file_explorer_path", FileUtils.getApkPathFolder());
        refreshData(mFilesDirectory);
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileObject>> {
        @Override
        public ArrayList<FileObject> doInBackground(String... params) {
            // The single parameter is the folder path that refreshData passed in. A null path
            // yields an empty list.
            String directory = params[0];
            ArrayList<FileObject> list = new ArrayList<>();
            if (directory != null) {
                File rootFolder = new File(directory);
                // listFiles returns null when the path is not a readable directory. The list then
                // stays empty and the view shows the empty state.
                File[] files = rootFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null) {
                            list.add(FileUtils.createFileObject(file));
                        }
                    }
                }
            }
            // Sorting happens here, off the main thread, so onPostExecute only copies the list.
            sortList(FileExplorerAdapter2.this, list);
            return list;
        }

        @Override
        public void onPostExecute(ArrayList<FileObject> list) {
            if (displayedFiles != null) {
                displayedFiles.clear();
                displayedFiles.addAll(list);
                notifyDataSetChanged();
                if (allFiles != null) {
                    allFiles.clear();
                    allFiles.addAll(list);
                }
                // With rows present, loading stays true until UpdateSizesTask finishes. With no
                // rows, updateEmptyView clears loading right away.
                if (getItemCount() > 0) {
                    new UpdateSizesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    updateEmptyView(FileExplorerAdapter2.this);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class UpdateSizesTask extends AsyncTask<Void, Void, Void> {
        // The loop works on copies taken on the main thread, where rows are bound and the filter
        // refills the lists meanwhile; the shared lists are sorted in onPostExecute.
        public ArrayList<FileObject> displayedFiles = new ArrayList<>(FileExplorerAdapter2.displayedFiles), allFiles = new ArrayList<>(FileExplorerAdapter2.allFiles);

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (activity != null && displayedFiles != null) {
                    for (int i = 0; i < displayedFiles.size(); i++) {
                        FileObject fileObject = displayedFiles.get(i);
                        // The entry is located in each copy, so the set calls below write it back
                        // at the same index it came from.
                        int pos = displayedFiles.indexOf(fileObject);
                        int posAll = allFiles.indexOf(fileObject);
                        // Only entries with isFolder set are measured. These are the entries a tap
                        // opens as a folder.
                        if (fileObject.isFolder) {
                            File file = new File(fileObject.path);
                            // Measured on the worker thread, because adding up a folder's contents
                            // can take long.
                            long size = FileUtils.getFileSize(file);
                            // The raw byte count is kept in sizeBytes and the display string in
                            // size is derived from it.
                            fileObject.sizeBytes = size;
                            fileObject.size = FileUtils.fileSizeToMb(fileObject.sizeBytes);
                            if (pos > -1) {
                                displayedFiles.set(pos, fileObject);
                            }
                            if (posAll > -1) {
                                allFiles.set(posAll, fileObject);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            // Sorts the shared lists on the main thread. It then rebinds the whole range so the
            // measured sizes appear. updateEmptyView ends the load that refreshData started by
            // clearing loading.
            sortBy(FileExplorerAdapter2.displayedFiles);
            sortBy(FileExplorerAdapter2.allFiles);
            notifyItemRangeChanged(0, getItemCount());
            updateEmptyView(FileExplorerAdapter2.this);
        }
    }

    /**
     * Hides or shows the empty view by row count and clears loading. Both callers are the end of a
     * load, so this also unblocks refreshData and the filter.
     */
    public static void updateEmptyView(FileExplorerAdapter2 adapter) {
        if (emptyView != null) {
            if (adapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        adapter.loading = false;
    }

    /**
     * Static wrapper that LoadFilesTask calls from the worker thread. sortBy touches only the list
     * passed in.
     */
    public static void sortList(FileExplorerAdapter2 self, ArrayList<FileObject> list) {
        self.sortBy(list);
    }

    /**
     * Static wrapper used by ActionModeCallback to test for any selection.
     */
    public static boolean isAnySelected(FileExplorerAdapter2 self) {
        return self.hasSelectedItem();
    }

    /**
     * Static wrapper used by ActionModeCallback to drop the whole selection.
     */
    public static void clearSelection(FileExplorerAdapter2 self) {
        self.deselectAll();
    }

    /**
     * Scans displayedFiles and stops at the first selected entry. Entries hidden by the filter are
     * not counted, even if they are still marked selected.
     */
    public final boolean hasSelectedItem() {
        boolean result = false;
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (!result) {
                if (displayedFiles.get(i).selected) {
                    result = true;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Replaces the shared copy buffer with the selected displayed entries and reveals the paste
     * menu item. Nothing happens when FileExplorerActivity.files is null.
     */
    public final void copySelectedToClipboard() {
        // The list in FileExplorerActivity.files is emptied first, so each copy replaces the
        // previous one instead of adding to it.
        if (FileExplorerActivity.files != null) {
            FileExplorerActivity.files.clear();
            for (int i = 0; i < getItemCount(); i++) {
                FileObject fileObject = displayedFiles.get(i);
                if (fileObject.selected) {
                    FileExplorerActivity.files.add(fileObject);
                }
            }
            if (FileExplorerActivity.pasteMenuItem != null) {
                FileExplorerActivity.pasteMenuItem.setVisible(true);
            }
            Toast.makeText(activity, R.string.copied_clipboard, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fragment gets no arguments. It reads the selection from displayedFiles through instance
     * when the user confirms.
     */
    public final void showDeleteDialog() {
        DeleteDialogFragment alertDialog = new DeleteDialogFragment();
        alertDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Confirms deletion of every selected displayed entry. It removes them from disk and from both
     * lists.
     */
    public static class DeleteDialogFragment extends androidx.fragment.app.DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without an attached activity, or when inflation fails, the plain dialog from
            // super.onCreateDialog is returned instead.
            if (getActivity() != null) {
                // Dialog inflation
                View dialogLayout = null;
                try {
                    ViewGroup dialogRoot = getActivity().findViewById(android.R.id.content);
                    dialogLayout = getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.alert_dialog_delete, dialogRoot, false);
                } catch (Throwable e) {
                    try {
                        dismiss();
                    } catch (Throwable ignored) {
                    }
                }

                if (dialogLayout != null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    // The default is the resource id R.color.blue, which is then resolved to a
                    // colour value for the button text.
                    int toolbarColor = prefs.getInt("tool_bar_color", R.color.blue);
                    int toolbarColorValue = AppInstallHelper.getColor(getActivity(), toolbarColor);

                    // Setup dialog
                    final Button deleteButton = dialogLayout.findViewById(R.id.btnDelete);
                    deleteButton.setTextColor(toolbarColorValue);
                    deleteButton.setOnClickListener(view -> {
                        FileExplorerAdapter2 adapter = instance;
                        if (adapter != null) {
                            // Walks backwards, so removing a row shifts only rows that were
                            // already visited, and no selected entry is skipped.
                            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                                FileObject fileObject = displayedFiles.get(i);
                                if (fileObject.selected) {
                                    try {
                                        // The disk deletion runs asynchronously. The row is
                                        // removed right away, whatever the outcome of that task.
                                        new FileUtils.DeleteFilesTask(fileObject.path, progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (Throwable ignored) {
                                    }

                                    // Positions are looked up by object in each list, because
                                    // displayedFiles and allFiles can differ when a filter is
                                    // active.
                                    int indexList = displayedFiles.indexOf(fileObject);
                                    int indexListAll = allFiles.indexOf(fileObject);
                                    if (indexList > -1) {
                                        displayedFiles.remove(indexList);
                                        adapter.notifyItemRemoved(indexList);
                                    }
                                    if (indexListAll > -1) {
                                        allFiles.remove(indexListAll);
                                    }
                                }
                            }
                            // Finishing the action mode triggers onDestroyActionMode, which clears
                            // the selection flags of the rows that remain.
                            instance.closeActionMode();
                            // Rebinds every remaining row, because click listeners capture their
                            // bind-time position. After removals that position would point at the
                            // wrong entry.
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), null);
                            if (instance.getItemCount() > 0) {
                                // INVISIBLE hides the view but keeps its space in the layout.
                                emptyView.setVisibility(View.INVISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        try {
                            dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    final Button cancelButton = dialogLayout.findViewById(R.id.btnCancel);
                    cancelButton.setTextColor(toolbarColorValue);
                    cancelButton.setOnClickListener(view -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    // Builder
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setView(dialogLayout);
                    Dialog dialog;
                    try {
                        // Show dialog
                        dialog = alertDialogBuilder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    } catch (Throwable e) {
                        dialog = alertDialogBuilder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    return dialog;
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Counts every selected entry in displayedFiles. The count feeds the "selected/total" title,
     * for example "2/7".
     */
    public final int countSelected() {
        int count = 0;
        for (FileObject object : displayedFiles) {
            if (object.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * finish triggers onDestroyActionMode, which clears the selection. The field is set to null
     * here as well, so a second call does nothing.
     */
    public final void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Collects a URI for each selected displayed file and offers them to other apps through a
     * chooser.
     */
    public final void shareSelected() {
        ArrayList<Uri> uriList = new ArrayList<>();
        try {
            if (activity != null && displayedFiles != null) {
                for (int i = 0; i < getItemCount(); i++) {
                    FileObject fileObject = displayedFiles.get(i);
                    if (fileObject.selected) {
                        File file = new File(fileObject.path);
                        Uri uri;
                        // From Android N on, file URIs cannot be handed to other apps, so a
                        // FileProvider content URI is used. Its authority must match a provider
                        // the app declares.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String authority = activity.getApplicationContext().getPackageName() + ".provider";
                            uri = FileProvider.getUriForFile(activity, authority, file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        uriList.add(uri);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // A wildcard MIME type lets one share carry files of mixed kinds.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            // The chooser opens only when at least one app can handle the intent.
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_to)));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears every row's flag, hides action items 0 to 3, and rebinds all rows so the selected
     * background is removed.
     */
    public final void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            if (displayedFiles.get(i).selected) {
                displayedFiles.get(i).selected = false;
            }
        }
        selectAll = false;
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public Filter getFilter() {
        if (!loading) {
            return (new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<FileObject> tempList = new ArrayList<>();
                    String filterString = constraint.toString().toLowerCase();
                    if (!filterString.isEmpty()) {
                        for (FileObject fileObject : allFiles) {
                            String name = fileObject.name.toLowerCase();
                            String size = fileObject.size.toLowerCase();
                            // A substring of either the name or the size text matches. For
                            // example, "doc" matches both "Documents" and "mydoc.pdf".
                            if (name.contains(filterString) || size.contains(filterString)) {
                                tempList.add(fileObject);
                            }
                        }
                    } else {
                        // An empty query restores the whole folder listing.
                        tempList.addAll(allFiles);
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = tempList;
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                public void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<FileObject> filteredList = (ArrayList<FileObject>) results.values;
                    if (displayedFiles != null && filteredList != null) {
                        // Runs on the main thread. The result is sorted the same way as a load
                        // before it replaces the shown rows.
                        sortBy(filteredList);
                        displayedFiles.clear();
                        displayedFiles.addAll(filteredList);
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            return new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                public void publishResults(CharSequence constraint, FilterResults results) {
                }
            };
        }
    }

    @Override
    public int getItemCount() {
        // Every loop in this class is bounded by this count, so it drives all index access into
        // displayedFiles.
        return (displayedFiles == null) ? 0 : displayedFiles.size();
    }

    /**
     * Handles the selection bar: the share, copy, delete, edit and select-all actions.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                // Returning false when inflation fails makes startSupportActionMode return null,
                // so actionMode stays unset. The menu's item order fixes what indexes 0 to 3 mean.
                mode.getMenuInflater().inflate(R.menu.menu_file_explorer_action_bar, menu);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here. Visibility is set
            // directly by the click handlers.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int action = item.getItemId();

            // With nothing selected, any action except select-all closes the bar. For example,
            // tapping share with 0 selected only ends the mode.
            if (!isAnySelected(FileExplorerAdapter2.this) && action != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }

            boolean result = false;
            switch (action) {
                case R.id.action_share: {
                    shareSelected();
                    closeActionMode();
                    result = true;
                    break;
                }
                case R.id.action_copy: {
                    MainActivity.reloadApkFiles = true;
                    copySelectedToClipboard();
                    closeActionMode();
                    result = true;
                    break;
                }
                case R.id.action_delete: {
                    MainActivity.reloadApkFiles = true;
                    // The bar stays open while the dialog is up. The dialog closes it after the
                    // rows are deleted.
                    showDeleteDialog();
                    result = true;
                    break;
                }
                case R.id.action_edit: {
                    MainActivity.reloadApkFiles = true;
                    // Edits the first selected entry
                    boolean find = false;
                    FileObject fileObject = null;
                    // The !find condition stops the loop at the first selected row, so only that
                    // entry is offered for renaming.
                    for (int i = 0; i < getItemCount() && !find; i++) {
                        if (displayedFiles.get(i).selected) {
                            find = true;
                            fileObject = displayedFiles.get(i);
                        }
                    }
                    if (find) {
                        try {
                            Bundle fileBundle = new Bundle();
                            fileBundle.putParcelable("object", fileObject);
                            // Create your dialog fragment
                            RenameDialogFragment alertDialog = new RenameDialogFragment();
                            alertDialog.setArguments(fileBundle);
                            // Display it
                            alertDialog.show(activity.getSupportFragmentManager(), "");
                        } catch (Throwable ignored) {
                        }
                    }
                    result = true;
                    break;
                }
                case R.id.action_select: {
                    // Toggle example with 5 rows: 2 selected gives selectAll false, all rows get
                    // selected and the title reads "5/5". With 5 of 5 selected, deselectAll runs
                    // and the title reads "0/5".
                    int selectedCount = countSelected();

                    if ((selectedCount < getItemCount())) {
                        selectAll = false;
                    } else if (selectedCount == getItemCount()) {
                        selectAll = true;
                    }

                    if (!selectAll) {
                        for (int i = 0; i < getItemCount(); i++) {
                            if (!displayedFiles.get(i).selected) {
                                displayedFiles.get(i).selected = true;
                            }
                        }
                        selectAll = true;
                        if (actionMode != null) {
                            // After select-all, items 0, 1 and 3 are shown and item 2 is hidden.
                            actionMode.getMenu().getItem(0).setVisible(true);
                            actionMode.getMenu().getItem(1).setVisible(true);
                            actionMode.getMenu().getItem(2).setVisible(false);
                            actionMode.getMenu().getItem(3).setVisible(true);
                        }
                        notifyItemRangeChanged(0, getItemCount());
                    } else {
                        deselectAll();
                    }
                    mode.setTitle(countSelected() + "/" + getItemCount());
                    result = true;
                    break;
                }
                default: {
                    // An unknown item drops the selection and ends the mode.
                    clearSelection(FileExplorerAdapter2.this);
                    mode.finish();
                    actionMode = null;
                    result = false;
                    break;
                }
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection(FileExplorerAdapter2.this);
            mode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Get view holder
        final FileViewHolder viewHolder = (FileViewHolder) holder;

        // Get record
        if (activity == null || displayedFiles == null || position < 0) {
            // The row is left as it was when the activity or the list is missing.
            return;
        }
        final FileObject fileObject = displayedFiles.get(position);

        // Get record data
        if (fileObject != null) {
            // Card background color
            if (!fileObject.selected) {
                if (darkMode) {
                    viewHolder.selectedItemLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_background));
                } else {
                    viewHolder.selectedItemLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
                }
            } else {
                // Selected rows take the toolbar colour, and unselected ones the theme background.
                viewHolder.selectedItemLayout.setBackgroundColor(AppInstallHelper.getColor(activity, toolbarColor));
            }

            // Icon
            if (fileObject.getIconType() != -1) {
                // When getIconType returns -1, the icon view keeps the drawable it already had.
                viewHolder.iconView.setImageDrawable(AppInstallHelper.getDrawable(activity, fileObject.getIconType()));
            }
            try {
                // A thumbnail is loaded only for entries with isFile set whose extension matches
                // one of FileConstants.imageExtensions.
                if (fileObject.isFile) {
                    String extension = fileObject.extension;
                    boolean isFindImg = false;
                    // The !isFindImg condition stops the search at the first matching extension,
                    // compared ignoring case.
                    for (int i = 0; i < FileConstants.imageExtensions.length && !isFindImg; i++) {
                        isFindImg = extension.equalsIgnoreCase(FileConstants.imageExtensions[i]);
                    }
                    if (isFindImg) {
                        // Image thumbnail with a cross-fade
                        // The center-crop request options are built once by Glide and reused on
                        // every later bind.
                        Glide.with(activity).load(new File(fileObject.path)).apply(RequestOptions.centerCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade(300)).into(viewHolder.iconView);
                    }
                }
            } catch (Throwable ignored) {
            }
            // Name
            viewHolder.fileNameView.setText(String.valueOf(fileObject.name));

            // Size
            String elements = ((fileObject.childCount == 1)) ? "/ " + fileObject.childCount +
                    " " + activity.getString(R.string.element) : ((fileObject.childCount > 1)) ?
                    "/ " + fileObject.childCount + " " + activity.getString(R.string.elements) : "";
            // The size text gets an item count suffix. For example, childCount 1 gives "… / 1
            // element", 4 gives "… / 4 elements", and 0 adds nothing but a trailing space.
            String sizeString = fileObject.getSize() + " " + elements;
            viewHolder.fileSizeView.setText(sizeString);
            // xapk and apk icons
            if (fileObject.extension.equalsIgnoreCase("xapk")) {
                viewHolder.iconView.setImageDrawable(AppInstallHelper.getDrawable(activity, R.drawable.ic_xapk_file));
            } else if (fileObject.extension.equalsIgnoreCase("apk")) {
                // A PackageHelper is created on each bind of an apk row. If no icon is found, the
                // earlier icon stays.
                PackageHelper packageHelper = new PackageHelper(activity);
                // Retrieve the package name of a given APK file
                String packageName = packageHelper.getPackageNameFromApkFile(fileObject.path);
                Drawable icon = packageHelper.getIcon(packageName);
                if (icon != null) {
                    viewHolder.iconView.setImageDrawable(icon);
                }
            }
            // OnCLick
            viewHolder.itemView.setOnClickListener(view -> {
                try {
                    String type = String.valueOf(fileObject.extension);
                    if (actionMode != null) {
                        // Marks as select
                        if (!fileObject.selected) {
                            fileObject.selected = true;
                        } else {
                            fileObject.selected = false;
                        }
                        // Title format is "selected/total". For example, 3 of 10 selected reads
                        // "3/10".
                        actionMode.setTitle(countSelected() + "/" + getItemCount());
                        // With no selection all items are hidden. A selected folder takes
                        // priority over a selected file.
                        if (!hasSelectedItem()) {
                            actionMode.getMenu().getItem(0).setVisible(false);
                            actionMode.getMenu().getItem(1).setVisible(false);
                            actionMode.getMenu().getItem(2).setVisible(false);
                            actionMode.getMenu().getItem(3).setVisible(false);
                        } else {
                            if (hasFolderSelected()) {
                                actionMode.getMenu().getItem(0).setVisible(true);
                                // With a folder in the selection, items 0, 2 and 3 are shown and
                                // item 1 is hidden.
                                actionMode.getMenu().getItem(1).setVisible(false);
                                actionMode.getMenu().getItem(2).setVisible(true);
                                actionMode.getMenu().getItem(3).setVisible(true);
                            } else {
                                // When the selection has neither a folder nor a file,
                                // item visibility is left as it was.
                                if (hasFileSelected()) {
                                    actionMode.getMenu().getItem(0).setVisible(true);
                                    actionMode.getMenu().getItem(1).setVisible(true);
                                    actionMode.getMenu().getItem(2).setVisible(true);
                                    actionMode.getMenu().getItem(3).setVisible(true);
                                }
                            }
                        }
                        // Only this row is rebound to repaint its background.
                        notifyItemRangeChanged(position, 1);
                    } else {
                        // Entries with isFolder set open as folders. The path is saved first, so a
                        // later restart returns to this folder.
                        if (fileObject.isFolder) {
                            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                            String mFilesDirectory = fileObject.path;
                            // While a load runs, refreshData drops the new path, so it is not saved either.
                            if (mFilesDirectory != null && !loading) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("file_explorer_path", mFilesDirectory);
                                editor.apply();
                                refreshData(mFilesDirectory);
                            }
                        } else {
                            if (type.equalsIgnoreCase("zip")
                                    || type.equalsIgnoreCase("rar")
                                    || type.equalsIgnoreCase("xapk")
                                    || type.equalsIgnoreCase("apk")) {
                                // Archive and package files go to UnzipActivity with the whole
                                // FileObject as the extra.
                                Intent intent = new Intent(activity, UnzipActivity.class);
                                intent.putExtra("file_object", fileObject);
                                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(intent);
                                }
                            } else {
                                // Every other file is handed to AppInstallHelper.openFileWith.
                                AppInstallHelper.openFileWith(activity, fileObject.path);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            });
            // OnLongCLick
            viewHolder.itemView.setOnLongClickListener(view -> {
                // Marks as select
                if (!fileObject.selected) {
                    // A long press toggles this entry and opens the bar if it is not open yet.
                    fileObject.selected = true;
                } else {
                    fileObject.selected = false;
                }
                notifyItemRangeChanged(position, 1);

                if (actionMode == null) {
                    // startSupportActionMode can return null when menu inflation fails, so the
                    // check below guards every menu access.
                    actionMode = activity.startSupportActionMode(new ActionModeCallback());
                }
                if (actionMode != null) {
                    actionMode.setTitle(countSelected() + "/" + getItemCount());
                    if (!hasSelectedItem()) {
                        actionMode.getMenu().getItem(0).setVisible(false);
                        actionMode.getMenu().getItem(1).setVisible(false);
                        actionMode.getMenu().getItem(2).setVisible(false);
                        actionMode.getMenu().getItem(3).setVisible(false);
                    } else {
                        boolean hasMultiSelected = false;
                        int selectCount = 0;
                        for (int i = 0; i < getItemCount(); i++) {
                            if (displayedFiles.get(i).selected) {
                                selectCount++;
                            }
                        }
                        // Example: 3 selected shows items 0 and 3 and hides items 1 and 2.
                        hasMultiSelected = selectCount > 1;

                        if (hasMultiSelected) {
                            actionMode.getMenu().getItem(0).setVisible(true);
                            actionMode.getMenu().getItem(1).setVisible(false);
                            actionMode.getMenu().getItem(2).setVisible(false);
                        } else {
                            if (fileObject.isFolder) {
                                // For one entry, a folder shows items 0, 2 and 3. A file also
                                // shows item 1.
                                actionMode.getMenu().getItem(0).setVisible(true);
                                actionMode.getMenu().getItem(1).setVisible(false);
                            } else {
                                if (fileObject.isFile) {
                                    actionMode.getMenu().getItem(0).setVisible(true);
                                    actionMode.getMenu().getItem(1).setVisible(true);
                                } else {
                                    // A single selected entry that is neither a folder nor a
                                    // file returns early. Items 0 to 3 then keep their
                                    // previous visibility.
                                    return true;
                                }
                            }
                            actionMode.getMenu().getItem(2).setVisible(true);
                        }
                        actionMode.getMenu().getItem(3).setVisible(true);
                    }
                }
                return true;
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent. RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_file, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Renames one entry, passed as the "object" Parcelable argument, on disk and in both lists.
     */
    public static class RenameDialogFragment extends androidx.fragment.app.DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                // Dialog inflation
                View dialogLayout = null;
                try {
                    ViewGroup dialogRoot = getActivity().findViewById(android.R.id.content);
                    dialogLayout = getActivity()
                            .getLayoutInflater()
                            .inflate(R.layout.alert_dialog_edit, dialogRoot, false);
                } catch (Throwable e) {
                    try {
                        dismiss();
                    } catch (Throwable ignored) {
                    }
                }

                if (dialogLayout != null) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    int toolbarColor = prefs.getInt("tool_bar_color", R.color.blue);
                    int toolbarColorValue = AppInstallHelper.getColor(getActivity(), toolbarColor);

                    // Setup dialog
                    Bundle fileBundle = getArguments();
                    if (fileBundle != null) {
                        @SuppressWarnings("deprecation")
                        FileObject fileObject = fileBundle.getParcelable("object");
                        if (fileObject != null) {
                            final EditText editText = dialogLayout.findViewById(R.id.etRename);
                            // The field starts with the current name, so the user edits it rather
                            // than retyping it.
                            editText.setText(fileObject.name);
                            // Positive button
                            Button btnOk = dialogLayout.findViewById(R.id.btnOk);
                            btnOk.setTextColor(toolbarColorValue);
                            btnOk.setOnClickListener(view -> {
                                if (displayedFiles != null) {
                                    FileExplorerAdapter2 adapter = instance;
                                    if (adapter != null) {
                                        // Positions are taken before the rename, while the entry
                                        // still has its old name and path.
                                        int pos = displayedFiles.indexOf(fileObject);
                                        int posAll = allFiles.indexOf(fileObject);
                                        if (fileObject.path != null) {
                                            String newName = editText.getText().toString();
                                            // An empty name changes nothing, and the dialog still
                                            // closes below.
                                            if (!newName.isEmpty()) {
                                                String oldPath = fileObject.path;
                                                String newPath = "";
                                                if (oldPath != null) {
                                                    File oldFile = new File(oldPath);
                                                    // The new file sits in the same parent folder. For
                                                    // example, "/sdcard/a.txt" renamed to "b.txt"
                                                    // becomes "/sdcard/b.txt".
                                                    File newFile = new File(oldFile.getParent() + File.separator + newName);
                                                    // A name taken by another file (renameTo would replace
                                                    // it) or a failed rename (a folder's name, a read-only
                                                    // folder) keeps the row and the dialog as they are.
                                                    if ((newFile.exists() && !newName.equalsIgnoreCase(oldFile.getName()))
                                                            || !oldFile.renameTo(newFile)) {
                                                        return;
                                                    }
                                                    newPath = newFile.getAbsolutePath();
                                                }
                                                // The same FileObject instance is updated, so both
                                                // lists show the new name, path and icon.
                                                fileObject.name = newName;
                                                fileObject.path = newPath;
                                                fileObject.extension = FileUtils.getFileExtension(newName);
                                                fileObject.iconType = FileUtils.getIconType(FileUtils.getFileExtension(newName));
                                                if (pos > -1) {
                                                    displayedFiles.set(pos, fileObject);
                                                    // The two-argument onBindViewHolder does not read
                                                    // the payload, so the row is fully rebound.
                                                    adapter.notifyItemRangeChanged(pos, 1, fileObject);
                                                }
                                                if (posAll > -1) {
                                                    allFiles.set(posAll, fileObject);
                                                }
                                                // Closing the bar clears the selection flags through
                                                // onDestroyActionMode.
                                                instance.closeActionMode();
                                            }
                                        }
                                    }
                                }
                                try {
                                    dismiss();
                                } catch (Throwable ignored) {
                                }
                            });
                        }
                    }
                    final Button cancelButton = dialogLayout.findViewById(R.id.btnCancel);
                    cancelButton.setTextColor(toolbarColorValue);
                    cancelButton.setOnClickListener(view -> {
                        try {
                            dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    // Builder
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setView(dialogLayout);
                    Dialog dialog;
                    try {
                        // Show dialog
                        dialog = alertDialogBuilder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    } catch (Throwable e) {
                        dialog = alertDialogBuilder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    return dialog;
                }
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Two passes with Collections.sort, which is stable: first by name ignoring case, then entries
     * with isFolder set first. For example, a(folder) c(folder) B results in a, c, B. Lists of zero
     * or one entry are left as they are.
     */
    public final void sortBy(ArrayList<FileObject> filesList) {
        try {
            // By name
            if (filesList != null && filesList.size() > 1) {
                Collections.sort(filesList, (record1, record2) -> record1.name.compareToIgnoreCase(record2.name));
                Collections.sort(filesList, (record1, record2) -> Boolean.compare(record2.isFolder, record1.isFolder));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ends the open action mode first, so no selection carries into the new folder. It then starts
     * loading the folder and updates the path and home icon at once.
     */
    public void refreshData(String path) {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        // While a load is running, the call returns here and the path is dropped.
        if (path != null && !loading) {
            loading = true;
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            File file = new File(path);
            if (!file.exists()) {
                // A missing folder is created first. If mkdirs fails, listFiles returns null and
                // the list shows as empty.
                file.mkdirs();
            }
            new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);

            if (pathView != null) {
                File folder = new File(path);
                if (homeIcon != null) {
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    String homePath = prefs.getString("file_explorer_home_path", FileUtils.getExternalStorage());
                    // The home icon is shown when the path matches the saved home path ignoring
                    // case. The default home path is external storage.
                    if (path.equalsIgnoreCase(homePath)) {
                        homeIcon.setImageResource(R.drawable.ic_home);
                    } else {
                        homeIcon.setImageResource(R.drawable.ic_folder_yellow);
                    }
                }
                pathView.setText(folder.getAbsolutePath());
            }
        }
    }

    /**
     * Moves to the parent of the saved path and persists it. For example,
     * "/storage/emulated/0/Download" goes to "/storage/emulated/0". At the filesystem root
     * getParent is null, and while a load runs refreshData would drop the path, so then nothing
     * happens.
     */
    public void upDirectory() {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        File currentFolder = new File(prefs.getString("file_explorer_path", FileUtils.getApkPathFolder()));
        if (currentFolder.getParent() != null && !loading) {
            String mFilesDirectory = currentFolder.getParent();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("file_explorer_path", mFilesDirectory);
            editor.apply();
            refreshData(currentFolder.getParent());
        }
    }

    /**
     * Caches a row's views and applies the theme colours once, when the holder is created, using
     * the darkMode and activity values current at that moment.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout selectedItemLayout;
        public TextView fileNameView, fileSizeView;
        public ImageView iconView;
        public LinearLayout lineLayout, itemLayout;

        public FileViewHolder(View itemView) {
            super(itemView);

            fileNameView = itemView.findViewById(R.id.tvFileName);
            fileSizeView = itemView.findViewById(R.id.tvFileSize);
            iconView = itemView.findViewById(R.id.ivFileIcon);
            selectedItemLayout = itemView.findViewById(R.id.llItemSelected);
            itemLayout = itemView.findViewById(R.id.llItem);
            lineLayout = itemView.findViewById(R.id.llLine);

            int backgroundColor;
            int textColor;
            int colorLine;
            if (darkMode) {
                backgroundColor = AppInstallHelper.getColor(activity, R.color.black_background);
                colorLine = AppInstallHelper.getColor(activity, R.color.black_item);
                textColor = AppInstallHelper.getColor(activity, R.color.white);
            } else {
                backgroundColor = AppInstallHelper.getColor(activity, R.color.white);
                colorLine = AppInstallHelper.getColor(activity, R.color.dark_white);
                textColor = AppInstallHelper.getColor(activity, R.color.black);
            }
            lineLayout.setBackgroundColor(colorLine);
            itemLayout.setBackgroundColor(backgroundColor);
            // This is the unselected background. onBindViewHolder repaints it on every bind to
            // reflect selection.
            selectedItemLayout.setBackgroundColor(backgroundColor);
            fileNameView.setTextColor(textColor);
        }
    }

    /**
     * True if any selected displayed entry is a folder. Stops at the first match.
     */
    private boolean hasFolderSelected() {
        boolean result = false;
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (!result) {
                if (displayedFiles.get(i).selected) {
                    if (displayedFiles.get(i).isFolder) result = true;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * True if any selected displayed entry is a file. Stops at the first match.
     */
    private boolean hasFileSelected() {
        boolean result = false;
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (!result) {
                if (displayedFiles.get(i).selected) {
                    if (displayedFiles.get(i).isFile) result = true;
                }
            } else {
                break;
            }
        }
        return result;
    }
}
