/*
 * Lists the entries of one zip archive in a RecyclerView, lets the user tick rows through a
 * contextual action bar, and extracts the ticked entries next to the archive. The constructor
 * stores the archive path, progress bar and activity in static fields, reads theme preferences and
 * starts LoadFilesTask, which reads the file headers off the main thread and fills both fileItems
 * (the rows shown) and allFileItems (the unfiltered source for getFilter). Row clicks toggle
 * FileItem.selected and open an action mode whose ActionModeCallback handles select-all and unzip.
 * unzipSelected either runs UnzipTask directly or, for an encrypted archive, shows PasswordDialog,
 * which runs UnzipTask with the typed password. Because the static fields are overwritten on each
 * construction, the nested static classes always see the most recently constructed adapter.
 */
package app.explorer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppInstallHelper;

import com.obriria.apkextractor.FileExplorerActivity;
import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;

import app.files2.FileUtils;
import app.menu.ActionMenuUtils;
import model.FileItem;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnzipAdapter extends RecyclerView.Adapter<UnzipAdapter.ViewHolder> implements Filterable {

    /**
     * The constructor writes this through this.zipPath, which sets the static field, so UnzipTask
     * and PasswordDialog read the latest archive path.
     */
    public static String zipPath;
    /**
     * Rows bound to the view; filtering and loading replace its contents in place rather than
     * swapping the list reference.
     */
    public static ArrayList<FileItem> fileItems;
    /**
     * Full listing as loaded, kept so that an empty filter query can bring back every entry.
     */
    public static ArrayList<FileItem> allFileItems;
    @SuppressLint("StaticFieldLeak")
    public static AppCompatActivity activity;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    public static UnzipAdapter currentAdapter;
    /**
     * A color resource id, read from preferences with R.color.blue as the default, used as the
     * background of selected rows.
     */
    public int toolBarColor;
    public boolean darkMode;
    /**
     * Null while no contextual bar is shown; set by the first row click and reset to null whenever
     * the mode is finished.
     */
    public ActionMode actionMode;
    /**
     * Toggle state of the select-all item: the first press selects every row, the next clears
     * them; clearSelection resets it.
     */
    public boolean allSelected = false;


    /**
     * Both lists are created empty before loading starts, so getItemCount returns 0 until
     * LoadFilesTask delivers its result.
     */
    public UnzipAdapter(AppCompatActivity context, String zipPath, ProgressBar progressBar) {
        this.zipPath = zipPath;
        this.progressBar = progressBar;
        activity = context;
        fileItems = new ArrayList<>();
        allFileItems = new ArrayList<>();
        currentAdapter = this;
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        darkMode = sharedPref.getBoolean("dark_mode", false);
        toolBarColor = sharedPref.getInt("tool_bar_color", R.color.blue);

        // Runs on the thread-pool executor rather than AsyncTask's default serial executor, so
        // loading does not queue behind other tasks; the result is applied on the main thread in
        // onPostExecute.
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipPath);
    }

    /**
     * Stops scanning at the first selected row; for rows [false, true, false] it checks two rows
     * and returns true.
     */
    public final boolean hasSelection() {
        boolean selection = false;
        int i = 0;
        while (i < getItemCount() && !selection) {
            if (fileItems.get(i).selected)
                selection = true;
            else
                i++;
        }
        return selection;
    }

    /**
     * Besides unticking rows, hides action-mode menu item 0 and redraws every row so the selected
     * background disappears.
     */
    public final void clearSelection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (fileItems.get(i).selected) {
                fileItems.get(i).selected = false;
            }
        }
        allSelected = false;
        if (this.actionMode != null) {
            ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Feeds the "selected/total" title of the action bar, for example 2 of 5 rows gives "2/5".
     */
    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (fileItems.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Encrypted archives get the password dialog instead of extracting. That path also hands
     * UnzipTask only the selected rows.
     */
    public final void unzipSelected() {
        try {
            // Opened here only to ask whether the archive is encrypted; UnzipTask opens the
            // archive again for the actual extraction.
            ZipFile zipFile = new ZipFile(zipPath);
            if (zipFile.isEncrypted()) {
                PasswordDialog passWindow = new PasswordDialog();
                passWindow.show(activity.getSupportFragmentManager(), "");
            } else {
                ArrayList<FileItem> selectedItems = new ArrayList<>();
                for (int i = 0; i < getItemCount(); i++) {
                    if (fileItems.get(i).selected) {
                        selectedItems.add(fileItems.get(i));
                    }
                }
                // An empty password makes UnzipTask open the archive without a password.
                UnzipTask unzipTask = new UnzipTask(zipPath, "", selectedItems);
                unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Filter getFilter() {

        // Matching runs on the Filter's worker thread against allFileItems, and publishResults
        // applies the outcome on the main thread.
        return new Filter() {
            @Override
            public FilterResults performFiltering(final CharSequence charSequence) {
                final ArrayList<FileItem> filteredItemList = new ArrayList<>();
                final String query = charSequence.toString().toLowerCase();

                // Name and path are both lowercased, so a query "LIB" matches an entry whose path
                // is "lib/a.so" even when its name does not contain it.
                if (!query.isEmpty()) {
                    for (final FileItem fileItem : allFileItems) {
                        final String name = fileItem.name.toLowerCase();
                        final String path = fileItem.path.toLowerCase();

                        if (name.contains(query) || path.contains(query)) {
                            filteredItemList.add(fileItem);
                        }
                    }
                } else {
                    filteredItemList.addAll(allFileItems);
                }

                final FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItemList;

                return filterResults;
            }

            @Override
            public void publishResults(final CharSequence charSequence, final FilterResults filterResults) {

                // Results are sorted by name before replacing fileItems, so filtered rows keep the
                // same order as the initial load.
                final ArrayList<FileItem> resultItemList = (ArrayList<FileItem>) filterResults.values;
                if (fileItems != null && resultItemList != null) {
                    sortBy(resultItemList);
                    fileItems.clear();
                    fileItems.addAll(resultItemList);
                    notifyDataSetChanged();
                }
            }
        };

    }

    @Override
    public int getItemCount() {
        // Guards against calls arriving before the lists exist.
        if (fileItems == null) {
            return 0;
        }
        return fileItems.size();
    }

    @SuppressLint({"StaticFieldLeak", "DefaultLocale"})
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_unzip_files, parent, false);
        return new ViewHolder(listItem);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Binding is skipped when the static activity or the list is missing, since colors are
        // resolved through the activity.
        if (activity == null || fileItems == null || position < 0) {
            return;
        }
        final FileItem fileItem = fileItems.get(position);
        if (fileItem != null) {

            // The inner llItemSelected carries the selection state: toolbar color when selected,
            // theme item color otherwise.
            if (!fileItem.selected) {
                if (darkMode)
                    holder.llItemSelected.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
                else
                    holder.llItemSelected.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
            } else {
                holder.llItemSelected.setBackgroundColor(AppInstallHelper.getColor(activity, toolBarColor));
            }
            if (darkMode) {
                holder.llUnzipItem.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
                holder.tvFileName.setTextColor(AppInstallHelper.getColor(activity, R.color.white));
            } else {
                holder.llUnzipItem.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
                holder.tvFileName.setTextColor(AppInstallHelper.getColor(activity, R.color.black));
            }
            holder.ivFileIcon.setImageResource(fileItem.icon);
            holder.tvFileName.setText(fileItem.name);

            // The size is shown as the plain value of getSize, with no unit formatting here.
            holder.tvFileSize.setText(String.valueOf(fileItem.getSize()));
            holder.tvFileSize.setTextColor(AppInstallHelper.getColor(activity, R.color.green));


            // Toggles the row's flag, then notifyItemRangeChanged(position, 1) rebinds just this
            // row to repaint its background.
            holder.itemView.setOnClickListener(v -> {
                if (!fileItem.selected) {
                    fileItem.selected = true;
                } else {
                    fileItem.selected = false;
                }
                notifyItemRangeChanged(position, 1);
                // The first click opens the action mode; later clicks reuse it until it is
                // finished.
                if (actionMode == null) {
                    actionMode = activity.startSupportActionMode(new ActionModeCallback());
                }
                if (actionMode != null) {
                    // Title shows, for example, "3/10" for three of ten rows; menu item 0 is
                    // visible only while at least one row is selected.
                    actionMode.setTitle(countSelected() + "/" + getItemCount());
                    if (hasSelection()) {
                        ActionMenuUtils.setMenuItemVisible(actionMode, 0, true);
                    } else {
                        ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                    }
                }
            });
        }

    }

    /**
     * Looks up the row's views once per holder; the divider color is chosen from the dark_mode
     * preference through the static activity when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvFileName, tvFileSize;
        public ImageView ivFileIcon;
        public LinearLayout llUnzipItem, llItemSelected, llLine;

        public ViewHolder(View itemView) {
            super(itemView);

            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
            ivFileIcon = itemView.findViewById(R.id.ivFileIcon);
            llItemSelected = itemView.findViewById(R.id.llItemSelected);
            llUnzipItem = itemView.findViewById(R.id.llUnzipItem);
            llLine = itemView.findViewById(R.id.llLine);


            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            boolean darkMode = sharedPref.getBoolean("dark_mode", false);
            if (darkMode) {
                llLine.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_background));
            } else {
                llLine.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.dark_white));
            }

        }
    }

    /**
     * Static so PasswordDialog can start it too; it reads the static activity, progressBar and
     * currentAdapter, so an adapter must have been constructed first.
     */
    public static class UnzipTask extends AsyncTask<Void, Void, Void> {

        public String zipPath;
        public String password;
        public ArrayList<FileItem> selectedItems;
        /**
         * Set on the background thread when extraction throws and read in onPostExecute on the
         * main thread to suppress the notification.
         */
        public boolean failed;

        public UnzipTask(String path, String pass, ArrayList<FileItem> list) {
            zipPath = path;
            password = pass;
            selectedItems = list;
        }

        @Override
        public void onPreExecute() {
            // Finishing the mode triggers onDestroyActionMode, which unticks all rows; the items
            // were already copied into selectedItems, and extraction does not look at the flag, so
            // the task's work is unaffected.
            if (currentAdapter.actionMode != null) {
                currentAdapter.actionMode.finish();
                currentAdapter.actionMode = null;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            // An archive-library exception ends the loop. Entries after the failing one are not
            // extracted, and onPostExecute posts no completion notification.
            try {
                if (selectedItems != null) {
                    if (selectedItems.size() > 0) {
                        ZipFile zipFile;
                        if (password.isEmpty()) {
                            zipFile = new ZipFile(zipPath);
                        } else {
                            zipFile = new ZipFile(zipPath, password.toCharArray());
                        }
                        // Makes zip4j extract synchronously on this background thread instead of
                        // starting its own, so onPostExecute runs only after extraction has ended.
                        zipFile.setRunInThread(false);

                        for (FileItem item : selectedItems) {
                            if (item != null) {
                                if (item.fileHeader != null) {
                                    // Every entry is extracted next to the archive, into the
                                    // parent folder of the task's own zipPath (for example
                                    // "/sdcard/a/b.zip" goes to "/sdcard/a").
                                    zipFile.extractFile(item.fileHeader, new File(zipPath).getParent());
                                }
                            }
                        }
                    }
                }
            } catch (ZipException e) {
                failed = true;
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Supplies the saved explorer path and the notify flag used below.
            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

            // Other screens are refreshed through their static adapters, when they exist, so
            // extracted files show up there; the explorer falls back to
            // FileUtils.getApkPathFolder() when no path is saved.
            ApkListAdapter apkListAdapter = MainActivity.apkListAdapter;
            if (apkListAdapter != null) {
                apkListAdapter.refreshData();
            }
            FileExplorerAdapter2 fileExplorerAdapter = FileExplorerActivity.adapter;
            if (fileExplorerAdapter != null) {
                fileExplorerAdapter.refreshData(sharedPref.getString("file_explorer_path", FileUtils.getApkPathFolder()));
            }
            // The notification is posted only when the "notify" preference is on and nothing
            // failed. The list refreshes above happen regardless.
            if (!failed && sharedPref.getBoolean("notify", false)) {
                final String CHANNEL_ID = "notify_unzip";
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(activity, "notify");
                builder.setSmallIcon(R.drawable.ic_small_icon);
                builder.setContentTitle(activity.getString(R.string.unzip_done));
                builder.setContentText(FileUtils.getPath(zipPath));
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                // This replaces the "notify" channel id given to the builder, so the notification
                // is posted on "notify_unzip".
                builder.setChannelId(CHANNEL_ID);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Channels exist only from API 26; creating one with an id that already exists
                    // does not add a second channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "zip", NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                    }
                    // A fixed id of 2 means each new unzip notification replaces the previous one.
                    notificationManager.notify(2, notification);
                }
            }
        }
    }

    /**
     * An inner class, not static, so onPostExecute can call sortBy and notifyDataSetChanged on
     * this adapter.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadFilesTask extends AsyncTask<String, Void, ArrayList<FileItem>> {

        @Override
        public ArrayList<FileItem> doInBackground(String... paths) {
            ArrayList<FileItem> items = new ArrayList<>();
            // Only the first path argument is used; the constructor passes exactly one.
            String zipPath = paths[0];

            ZipFile zipFile;
            try {
                zipFile = new ZipFile(zipPath);
                // Synchronous mode keeps header reading on this worker thread.
                zipFile.setRunInThread(false);

                // file headers of the central directory, empty when none was read
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                if (fileHeaders != null) {
                    for (int i = 0; i < fileHeaders.size(); i++) {
                        FileHeader fileHeader = fileHeaders.get(i);
                        if (fileHeader != null) {
                            // Directory entries are skipped, so every row is a file entry.
                            if (!fileHeader.isDirectory())
                                items.add(FileUtils.fileHeaderToObject(fileHeader));
                        }
                    }
                }
            } catch (Throwable e) {
            }

            return items;
        }

        @Override
        public void onPostExecute(ArrayList<FileItem> result) {

            // Sorted once, then copied into both lists, so clearing a filter later restores the
            // same order.
            sortBy(result);
            if (fileItems != null) {
                fileItems.clear();
                fileItems.addAll(result);
                notifyDataSetChanged();
            }
            if (allFileItems != null) {
                allFileItems.clear();
                allFileItems.addAll(result);
            }
        }
    }

    /**
     * Sorts in place by name, ignoring case; lists with 0 or 1 items are left untouched, and any
     * exception from the comparator, such as a null name, is swallowed.
     */
    public final void sortBy(final ArrayList<FileItem> items) {

        try {
            if (items.size() > 1) {
                Collections.sort(items, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A static DialogFragment so the fragment manager can recreate it; it reads the archive path
     * and the selection from the adapter's static fields.
     */
    public static class PasswordDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View dialogView = null;
                try {
                    // Inflated against the content view only for layout parameters; false keeps it
                    // unattached until the dialog takes it.
                    ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, viewGroup, false);
                } catch (Throwable e) {
                    // If inflation fails, the fragment is dismissed and the method falls through
                    // to the default dialog at the end.
                    try {
                        this.dismiss();
                    } catch (Throwable ignored) {
                    }
                }
                if (dialogView != null) {

                    final EditText etPass = dialogView.findViewById(R.id.etZipPassword);
                    Button btnOk = dialogView.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(v -> {
                        // An empty password starts no task, but the dialog is still dismissed
                        // below.
                        if (!etPass.getText().toString().isEmpty()) {
                            if (MainActivity.progressBar != null) {
                                MainActivity.progressBar.setVisibility(View.VISIBLE);
                            }
                            // Passes a copy of the selected rows, as unzipSelected does, so the
                            // filter can refill fileItems while the task runs. The progress bar
                            // shown here is MainActivity's, not this adapter's.
                            ArrayList<FileItem> selectedItems = new ArrayList<>();
                            for (FileItem item : fileItems) {
                                if (item.selected) selectedItems.add(item);
                            }
                            UnzipTask unzipTask = new UnzipTask(zipPath, etPass.getText().toString(), selectedItems);
                            unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                        try {
                            this.dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                    Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            this.dismiss();
                        } catch (Throwable e) {
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogView);
                    // builder.show() already displays the dialog and the window is then fixed at
                    // 300dp wide; if showing throws, the code falls back to an unshown dialog from
                    // builder.create() with the same styling.
                    try {
                        Dialog dialog = builder.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return dialog;
                    } catch (Throwable e) {
                    }
                    Dialog dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                        dialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    return dialog;
                }
            }

            // Reached when there is no activity or the view could not be inflated.
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_unzip_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            // Actions other than select-all run only while something is selected; otherwise
            // control drops to finishing the mode.
            if (hasSelection() || id == R.id.action_select) {
                if (id == R.id.action_select) {

                    // First press ticks every row; a press while allSelected is true clears the
                    // selection instead.
                    if (!allSelected) {
                        for (int i = 0; i < getItemCount(); i++) {
                            if (!fileItems.get(i).selected)
                                fileItems.get(i).selected = true;
                        }
                        allSelected = true;
                        // Menu item 0 is hidden when any selected entry has the extension "zip",
                        // ignoring case, and shown otherwise; rows a.txt and b.ZIP hide it.
                        boolean zipSelected = false;
                        int i = 0;
                        while (i < getItemCount() && !zipSelected) {
                            if (fileItems.get(i).selected && fileItems.get(i).extension.equalsIgnoreCase("zip"))
                                zipSelected = true;
                            else
                                i++;
                        }
                        if (!zipSelected) {
                            if (actionMode != null) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, true);
                            }
                        } else {
                            if (actionMode != null) {
                                ActionMenuUtils.setMenuItemVisible(actionMode, 0, false);
                            }
                        }
                        notifyItemRangeChanged(0, getItemCount());
                    } else {
                        clearSelection();
                    }
                    mode.setTitle(countSelected() + "/" + getItemCount());
                    return true;
                } else if (id == R.id.action_unzip) {
                    unzipSelected();
                    return true;
                } else {
                    // Any other item clears the selection and then falls through to finish the
                    // mode.
                    clearSelection();
                }
            }
            mode.finish();
            actionMode = null;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the bar closes, by the user or through finish, so the selection never
            // outlives the mode; resetting actionMode lets the next click open a fresh one.
            clearSelection();
            mode.finish();
            actionMode = null;
        }
    }
}
