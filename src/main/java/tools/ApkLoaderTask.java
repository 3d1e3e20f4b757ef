/*
 * Scans one folder for files with the configured extension. The constructor reads the folder and
 * extension from AppPreferences on the calling thread. doInBackground lists, filters and sorts off
 * the main thread. onPostExecute, on the main thread, gives the list to the ApkListAdapter,
 * attaches the adapter to the ListView on a startup run and switches the empty-folder layout. The
 * task holds the activity and views until it finishes.
 */
package tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obriria.apkextractor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import adapters.ApkListAdapter;
import app.files.AppPreferences;

/**
 * Lists the files of the APK folder that end with the APK extension, both read from the settings,
 * and hands them to the adapter.
 */
@SuppressLint("StaticFieldLeak")
public class ApkLoaderTask extends AsyncTask<Void, Void, ArrayList<File>> {

    private Activity activity;
    private ApkListAdapter adapter;
    private ListView listView;
    private boolean isStartup;
    private String folderPath;
    private String extension;

    public ApkLoaderTask(Activity activity, ApkListAdapter adapter, ListView listView, boolean isStartup) {

        this.activity = activity;
        this.adapter = adapter;
        this.listView = listView;
        this.isStartup = isStartup;

        // Get settings
        AppPreferences settings = new AppPreferences(activity);
        folderPath = settings.getApkPathFolder();
        // The extension is lower-cased once here with a leading dot, so a setting of "APK" gives
        // ".apk": "app.APK" matches, but "appapk" does not.
        extension = "." + settings.getApkExtension().toLowerCase();
    }

    @Override
    protected ArrayList<File> doInBackground(Void... params) {

        ArrayList<File> apkFiles = new ArrayList<>();

        // listFiles gives null for a missing or unreadable folder, which leaves the list empty
        File[] files = new File(folderPath).listFiles();

        if (files != null) {

            // Only direct children are checked: subfolders are not entered, and isFile excludes a
            // folder named like "x.apk".
            for (File file : files) {

                // The extension is compared ignoring case, so ".APK" matches ".apk"
                if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
                    apkFiles.add(file);
                }
            }
        }

        // Sort by name, ignoring case
        Collections.sort(apkFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // compareToIgnoreCase puts "A.apk" before "b.apk". Names that differ only in case
                // compare equal and keep their listed order, since Collections.sort is stable.
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });

        return apkFiles;
    }

    @Override
    protected void onPostExecute(ArrayList<File> apkFiles) {

        // The adapter gets its items before the count check below reads them.
        adapter.setItems(apkFiles);

        // On startup the list gets its adapter
        if (isStartup) {
            // On later runs (isStartup false) the adapter already attached to the list is reused.
            listView.setAdapter(adapter);
        }

        // The folder layout is shown only when the list is empty
        LinearLayout folderLayout = activity.findViewById(R.id.linearFolder);

        // INVISIBLE hides the layout but keeps its space, unlike GONE.
        if (adapter.getCount() > 0) {
            folderLayout.setVisibility(View.INVISIBLE);

        } else {
            folderLayout.setVisibility(View.VISIBLE);
        }
    }
}
