/*
 * Lists only the subdirectories of one folder, sorted by name without regard to case, so the user
 * can tap to go into a folder and long-press to delete one. The constructor reads the storage mode
 * and a saved start path from the app's private SharedPreferences, then calls refreshData.
 * refreshData rebuilds the list, shows or hides the empty view, and updates the path text and home
 * icon. upDirectory moves to the parent folder. The static instance is shared with the nested
 * DeleteDialogFragment, which finds the chosen item in instance.files and removes that row after
 * deleting the folder.
 */
package app.explorer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.util.AppInstallHelper;

import com.obriria.apkextractor.R;

import app.files2.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import object.FileObject;

public class FileExplorerAdapter extends RecyclerView.Adapter {

    /**
     * Each constructor overwrites this, so the delete dialog always acts on the most recently
     * built adapter. It holds an activity reference, which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static FileExplorerAdapter instance;

    /**
     * Caches the three views of the custom_rv_default_folder layout, looked up once for each
     * inflated row.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView fileNameText;
        public LinearLayout folderItemLayout;
        public LinearLayout lineLayout;
        public FileViewHolder(View v) {
            super(v);

            fileNameText = v.findViewById(R.id.tvFileName);
            folderItemLayout = v.findViewById(R.id.llFolderItem);
            lineLayout = v.findViewById(R.id.llLine);
        }
    }
    public LinearLayout emptyView;
    public TextView pathView;
    public ImageView homeIcon;
    public boolean darkMode;
    public AppCompatActivity activity;
    public String currentPath;
    /**
     * 0 means internal storage and 1 means SD card. Any other value makes getHomePath return an
     * empty string.
     */
    public int storageMode;
    /**
     * refreshData clears and refills this same list instead of replacing it, and the delete dialog
     * reads and edits it through instance.
     */
    public ArrayList<FileObject> files;

    public FileExplorerAdapter(AppCompatActivity activity, LinearLayout emptyView, TextView pathView, ImageView homeIcon) {
        instance = this;

        //Set Activity
        this.activity = activity;

        //Set Variables
        this.storageMode = 0;
        this.currentPath = "";
        this.files = new ArrayList<>();
        this.emptyView = emptyView;
        this.pathView = pathView;
        this.homeIcon = homeIcon;

        //Check Home Path: 0 = internal storage, 1 = SD card
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The preference stores the id of the checked radio button. A missing key defaults to
        // rbInternalStorage, giving mode 0. An id that matches neither button leaves the mode at 0
        // from above.
        if (sharedPreferences.getInt("value_home_path", R.id.rbInternalStorage) == R.id.rbInternalStorage) {
            this.storageMode = 0;
        } else if (sharedPreferences.getInt("value_home_path", R.id.rbInternalStorage) == R.id.rbSdStorage) {
            this.storageMode = 1;
        }

        //Refresh Files
        refreshData(sharedPreferences.getString("file_explorer_path", FileUtils.getApkPathFolder()));
    }

    @Override
    public int getItemCount() {
        return (files == null) ? 0 : files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        if (activity == null) {
            return;
        }
        // Stops binding for a null list or a negative adapter position.
        if (files == null || position < 0) {
            return;
        }
        final FileObject item = files.get(position);
        if (item == null) {
            return;
        }
        // Colours are applied on every bind from darkMode, which refreshData reloads, so a theme
        // change appears after the next refresh.
        if (darkMode) {
            holder.fileNameText.setTextColor(AppInstallHelper.getColor(activity, R.color.white));
            holder.folderItemLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_background));
            holder.lineLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.black_item));
        } else {
            holder.fileNameText.setTextColor(AppInstallHelper.getColor(activity, R.color.black));
            holder.folderItemLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.white));
            holder.lineLayout.setBackgroundColor(AppInstallHelper.getColor(activity, R.color.dark_white));
        }
        holder.fileNameText.setText(String.valueOf(item.name));

        // Listeners are reset on every bind so a recycled holder acts on its current item. A tap
        // opens the folder by passing its path to refreshData.
        holder.itemView.setOnClickListener(view -> refreshData(item.path));
        // Returns true to consume the long press, so no click fires afterwards. Any failure while
        // showing the dialog is ignored.
        holder.itemView.setOnLongClickListener(view -> {
            try {
                Bundle args = new Bundle();
                args.putParcelable("file_object", item);
                DeleteDialogFragment dialogFragment = new DeleteDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(activity.getSupportFragmentManager(), "");
            } catch (Throwable ignored) {
            }
            return true;
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_rv_default_folder, parent, false);
        return new FileViewHolder(v);
    }

    /**
     * A null activity or folder makes this a no-op and leaves the current list and path unchanged.
     */
    public void refreshData(String folder) {
        if (activity == null) {
            return;
        }
        if (folder == null) {
            return;
        }
        currentPath = folder;
        // Called with the target folder before it is listed.
        FileUtils.createApkFolder(folder);
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        darkMode = pref.getBoolean("dark_mode", false);
        String path = currentPath;
        ArrayList<FileObject> addFiles = new ArrayList<>();
        // An empty path produces an empty list and shows the empty view.
        if ((path != null) && (!path.isEmpty())) {
            File directory = new File(path);
            // listFiles returns null when the path is not a readable directory, which also gives
            // an empty list. Plain files are skipped.
            File[] children = directory.listFiles();
            if (children != null) {
                for (File file : children) {
                    if (file != null) {
                        if (file.isDirectory()) {
                            addFiles.add(FileUtils.createFileObject(file));
                        }
                    }
                }
            }
        }
        try {
            if (addFiles.size() > 1) {
                // Example: "zeta", "Apps", "backup" sort to "Apps", "backup", "zeta".
                Collections.sort(addFiles, (f1, f2) -> f1.name.compareToIgnoreCase(f2.name));
            }
        } catch (Throwable e) {
        }

        // notifyDataSetChanged rebinds every row, because the whole list may have changed.
        this.files.clear();
        this.files.addAll(addFiles);
        notifyDataSetChanged();

        if (getItemCount() > 0) {
            // INVISIBLE keeps the view's layout space, while the delete dialog uses GONE.
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (pathView != null) {
            File entry = new File(folder);
            if (homeIcon != null) {
                // The home icon appears only when the folder equals the storage root, ignoring
                // case. Any other folder shows the yellow folder icon.
                if (folder.equalsIgnoreCase(getHomePath())) {
                    homeIcon.setImageResource(R.drawable.ic_home);
                } else {
                    homeIcon.setImageResource(R.drawable.ic_folder_yellow);
                }
            }
            pathView.setText(entry.getAbsolutePath());
        }
    }

    /**
     * Mode 0 returns external storage, mode 1 returns the SD card path for the activity, and any
     * other mode returns "".
     */
    public String getHomePath() {
        if (storageMode == 0) {
            return FileUtils.getExternalStorage();
        } else if (storageMode == 1) {
            return FileUtils.getSdCardPath(activity);
        }
        return "";
    }

    public void upDirectory() {
        // At the root, or when currentPath is "", getParent returns null, so refreshData does
        // nothing.
        File file = new File(currentPath);
        refreshData(file.getParent());
    }

    /**
     * Confirms deletion of the folder passed under "file_object" and works on the adapter through
     * the static instance.
     */
    public static class DeleteDialogFragment extends androidx.fragment.app.DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() != null) {
                View rootView = null;
                try {
                    // Inflates against the content view so layout params resolve, without
                    // attaching it. If inflation fails, the fragment dismisses itself and falls
                    // back to the default dialog below.
                    rootView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_delete,
                            getActivity().findViewById(android.R.id.content), false);
                } catch (Throwable e) {
                    try {
                        dismiss();
                    } catch (Throwable ee) {
                    }
                }
                if (rootView != null) {
                    SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    // The preference holds a colour resource id, with blue as the default, which
                    // is then resolved to a colour value for both buttons.
                    int toolBarColor = pref.getInt("tool_bar_color", R.color.blue);
                    int toolBarColorValue = AppInstallHelper.getColor(getActivity(), toolBarColor);

                    Button btnDelete = rootView.findViewById(R.id.btnDelete);
                    btnDelete.setTextColor(toolBarColorValue);
                    btnDelete.setOnClickListener(v -> {
                        if (getArguments() != null && instance != null) {
                            FileObject item = getArguments().getParcelable("file_object");
                            if (item != null) {
                                if (instance.files != null) {
                                    // The lookup depends on FileObject.equals. If the item is no
                                    // longer in the list, nothing is deleted on disk.
                                    int position = instance.files.indexOf(item);
                                    if (position > -1) {
                                        // Deletes the folder first, then removes exactly one row
                                        // at its index so the other rows keep their positions.
                                        FileUtils.delete(item.path);
                                        instance.files.remove(position);
                                        instance.notifyItemRangeRemoved(position, 1);
                                    }
                                }
                            }
                            // Runs whether or not a row was removed, so the empty view always
                            // matches the current count.
                            if (instance.getItemCount() <= 0) {
                                instance.emptyView.setVisibility(View.VISIBLE);
                            } else {
                                instance.emptyView.setVisibility(View.GONE);
                            }
                        }
                        // Both the delete and cancel buttons close the dialog, and failures while
                        // dismissing are ignored.
                        try {
                            dismiss();
                        } catch (Throwable e) {
                        }
                    });
                    Button btnCancel = rootView.findViewById(R.id.btnCancel);
                    btnCancel.setTextColor(toolBarColorValue);
                    btnCancel.setOnClickListener(v -> {
                        try {
                            dismiss();
                        } catch (Throwable e) {
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(rootView);
                    try {
                        // show() displays the dialog right away. The window is sized to 300dp wide
                        // after showing, and the dialog is returned to the fragment.
                        Dialog alertDialog = builder.show();
                        if (alertDialog.getWindow() != null) {
                            alertDialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            alertDialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return alertDialog;
                    } catch (Throwable e) {
                        // If show() throws, an unshown dialog is created with the same styling
                        // instead.
                        Dialog alertDialog = builder.create();
                        if (alertDialog.getWindow() != null) {
                            alertDialog.getWindow().setBackgroundDrawable(AppInstallHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            alertDialog.getWindow().setLayout(AppInstallHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        return alertDialog;
                    }
                }
            }
            // Used when there is no activity or the layout could not be inflated.
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
