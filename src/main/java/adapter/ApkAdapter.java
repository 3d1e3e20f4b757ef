/*
 * Lists the subfolders of one directory in a RecyclerView, enters a folder on a tap and goes up
 * through the parent icon, never above a root path read from the preferences. loadFolder rebuilds
 * the sorted full list allFolders for a path, then filter narrows it into folders, the list the
 * view binds. The search text in query survives every folder change. currentPath is the state the
 * chooser's listeners read back through getCurrentPath, to reload it or to save it as the APK
 * folder.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obriria.apkextractor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.files.AppPreferences;
import app.files2.FileUtils;
import app.util.AppInstallHelper;

/**
 * Lists the folders of the current path, starting at the root path chosen in the order radio
 * group: the SD card for rdRoot, otherwise the internal storage. A tap on a folder enters it.
 */
public class ApkAdapter extends RecyclerView.Adapter<ApkAdapter.FolderViewHolder> {

    /**
     * Holds the name label of one row; the custom_apk_folder layout must contain tvApkFolderName.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public TextView folderNameText;

        public FolderViewHolder(View v) {
            super(v);

            folderNameText = v.findViewById(R.id.tvApkFolderName);
        }
    }

    private AppCompatActivity activity;
    private LinearLayout layoutNoApk;
    private LinearLayout layoutLoadApk;
    private TextView tvPathApk;
    /**
     * Read once in the constructor, so a later change of the setting only shows in a new adapter.
     */
    private boolean darkMode;
    /**
     * Directory listed now; goToParent compares it with the root path by plain string equality.
     */
    private String currentPath = "";
    /**
     * Lowercased search text, applied again by every loadFolder so a search stays active while
     * browsing.
     */
    private String query = "";
    /**
     * Every subfolder of currentPath, sorted. folders is the filtered part that getItemCount and
     * onBindViewHolder use; it is cleared and refilled in place.
     */
    private ArrayList<File> allFolders = new ArrayList<>();
    private ArrayList<File> folders = new ArrayList<>();

    public ApkAdapter(AppCompatActivity activity, LinearLayout layoutNoApk, LinearLayout layoutLoadApk, TextView tvPathApk, ImageView ivParent) {

        this.activity = activity;
        this.layoutNoApk = layoutNoApk;
        this.layoutLoadApk = layoutLoadApk;
        this.tvPathApk = tvPathApk;

        darkMode = new AppPreferences(activity).isDarkMode();

        // A tap on the parent icon goes up one folder
        ivParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToParent();
            }
        });

        // The first listing runs before the adapter is attached, starting at the SD card or the
        // internal storage as the saved option gives.
        loadFolder(getRootPath());
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_apk_folder, parent, false);
        return new FolderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {

        // folder is final so the click listener keeps the File bound now; a recycled holder gets a
        // new listener on its next bind.
        final File folder = folders.get(position);

        holder.folderNameText.setText(folder.getName());
        holder.folderNameText.setTextColor(AppInstallHelper.getColor(activity, darkMode ? R.color.white : R.color.black));

        // A tap enters the folder
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFolder(folder.getPath());
            }
        });
    }

    @Override
    public int getItemCount() {

        return folders.size();
    }

    /*
    List the folders of the path, keeping the search text
     */
    public void loadFolder(String path) {

        // getParent gives null at the filesystem root, so goToParent can pass null; the current
        // listing is then kept.
        if (path == null) {
            return;
        }

        currentPath = path;
        allFolders = new ArrayList<>();

        // listFiles gives null for an unreadable path, which leaves the list empty
        File[] files = new File(path).listFiles();

        if (files != null) {

            for (File file : files) {

                if (file.isDirectory()) {
                    allFolders.add(file);
                }
            }
        }

        // Sort by name, ignoring case
        Collections.sort(allFolders, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });

        tvPathApk.setText(path);

        // The loading layout shows until the first folder is listed
        layoutLoadApk.setVisibility(View.GONE);

        // Applies the last search to the new folder, which also redraws the list and sets the
        // empty layout; with query "" every folder is shown.
        filter(query);
    }

    /*
    Show only the folders whose name contains the text, ignoring case. An empty text shows them all
     */
    public void filter(String text) {

        // text must not be null. Example: "Dow" becomes "dow", which matches "Download" and
        // "Shadow" but not "Pictures".
        query = text.toLowerCase();
        folders.clear();

        for (File folder : allFolders) {

            if (folder.getName().toLowerCase().contains(query)) {
                folders.add(folder);
            }
        }

        notifyDataSetChanged();

        // The no APK layout is shown only when the list is empty
        if (folders.size() > 0) {
            layoutNoApk.setVisibility(View.INVISIBLE);

        } else {
            layoutNoApk.setVisibility(View.VISIBLE);
        }
    }

    public String getCurrentPath() {

        return currentPath;
    }

    /*
    The SD card when rdRoot is checked and a card is found, otherwise the internal storage
     */
    public String getRootPath() {

        // The option is read on every call, so a choice the order listener has just saved applies
        // at once.
        if (new AppPreferences(activity).getCheckedOrderId() == R.id.rdRoot) {

            String sdCardPath = FileUtils.getSdCardPath(activity);

            if (sdCardPath != null) {
                return sdCardPath;
            }
        }

        return FileUtils.getExternalStorage();
    }

    /*
    Go up one folder, but never above the root path
     */
    public void goToParent() {

        // Example: with root /storage/emulated/0 and current /storage/emulated/0/Download, the
        // parent equals the root and is listed; a further tap finds currentPath equal to the root
        // and does nothing.
        if (!currentPath.equals(getRootPath())) {
            loadFolder(new File(currentPath).getParent());
        }
    }
}
