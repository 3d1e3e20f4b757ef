/*
 * Builds a ZIP archive with zip4j from the ApkObject list passed in the "file_objects" extra.
 * onCreate colors the screen from shared preferences and wires the compress button, which reads
 * the file name, password and both spinner positions into a CompressTask. The task shows this
 * screen's and MainActivity's progress bars and writes the archive on a pool thread into the
 * folder stored under "path". Afterwards it hides both bars and refreshes
 * MainActivity.apkListAdapter; on success it may post a notification and closes the activity. The
 * static progressBar is shared between the activity and its task.
 */
package com.obriria.apkextractor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import app.util.AppInstallHelper;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import app.files2.FileUtils;

import java.io.File;
import java.util.ArrayList;

import object.ApkObject;

/**
 * Activity for compressing files into a ZIP archive.
 * Provides a user interface for selecting compression level, encryption method,
 * and password for the ZIP file.
 */
public class ZipFileActivity extends AppCompatActivity {

    /**
     * Filled from the intent extras in onCreate; when extras are missing, finish() is called but
     * the rest of onCreate still runs, so this stays null and the task then adds nothing to the
     * archive.
     */
    public ArrayList<ApkObject> fileObjects;

    /**
     * Static so CompressTask can reach it; set in onCreate, and each task callback checks it for
     * null before use.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Any throwable during setup is swallowed, so a missing view or extra leaves the screen
        // partly set up rather than crashing.
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_zip_file);

            // Get preferences
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

            // Change status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                // The stored int goes through the same AppInstallHelper.getColor call as resource
                // ids such as R.color.white, with R.color.blue_status_bar as default; the status
                // bar and navigation bar get the same color.
                getWindow().setStatusBarColor(AppInstallHelper.getColor(this, sharedPreferences.getInt("status_bar_color", R.color.blue_status_bar)));
                getWindow().setNavigationBarColor(AppInstallHelper.getColor(this, sharedPreferences.getInt("status_bar_color", R.color.blue_status_bar)));

            }

            // Init toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);

            // Skipped when the layout has no toolbar view; the title, back icon and action bar
            // hookup are then absent.
            if (toolbar != null) {

                sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                toolbar.setBackgroundColor(AppInstallHelper.getColor(this, sharedPreferences.getInt("tool_bar_color", R.color.blue)));
                toolbar.setTitle(R.string.new_zip);
                setSupportActionBar(toolbar);
                toolbar.setTitleTextColor(AppInstallHelper.getColor(this, R.color.white));
                // The back icon is delivered as android.R.id.home, which onOptionsItemSelected
                // handles by finishing.
                toolbar.setNavigationIcon(R.drawable.ic_back_white);

            }

            // Get extras
            if (getIntent() != null && getIntent().getExtras() != null)
                fileObjects = getIntent().getExtras().getParcelableArrayList("file_objects");
            else
                this.finish();

            Spinner spinnerCompression = findViewById(R.id.spCompression);
            ArrayAdapter<CharSequence> compressionAdapter = ArrayAdapter.createFromResource(
                    this, R.array.compression_types, android.R.layout.simple_spinner_item);

            compressionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCompression.setAdapter(compressionAdapter);
            // Position 2 maps to CompressionLevel.NORMAL in doInBackground, making it the default;
            // positions 0, 1 and 3 pick FASTEST, FAST and MAXIMUM, and any other position falls
            // back to NORMAL.
            spinnerCompression.setSelection(2);

            Spinner spinnerEncryption = findViewById(R.id.spEncryption);
            ArrayAdapter<CharSequence> encryptionAdapter = ArrayAdapter.createFromResource(
                    this, R.array.encryption_types, android.R.layout.simple_spinner_item);

            encryptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Left at position 0, which doInBackground maps to 128-bit AES; 1 gives 192-bit and 2
            // gives 256-bit. The choice only matters when a password is entered.
            spinnerEncryption.setAdapter(encryptionAdapter);

            EditText etFileName = findViewById(R.id.etFileName);

            final EditText etPassword = findViewById(R.id.etZipPassword);

            Button btnCompress = findViewById(R.id.btnCompress);

            // The button takes the same toolbar color as the toolbar and progress bar.
            btnCompress.setBackgroundColor(AppInstallHelper.getColor(this, sharedPreferences.getInt("tool_bar_color", R.color.blue)));

            // Set on click listener

            btnCompress.setOnClickListener(view -> {

                // Values are read at tap time, so edits made after a failed attempt are used on
                // the next tap.
                String fileName = etFileName.getText().toString();
                String password = etPassword.getText().toString();
                int iCompression = spinnerCompression.getSelectedItemPosition();
                int iEncryption = spinnerEncryption.getSelectedItemPosition();

                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing
                // it on the default serial executor. The button stays disabled until the task ends,
                // so a second tap starts no second task on the same zip.
                view.setEnabled(false);
                new CompressTask(fileName, password, iCompression, iEncryption, fileObjects)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Hide soft keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                // Falls back to a fresh, unattached View when nothing has focus; its window token
                // is null, so the keyboard is only hidden when some view had focus.
                View v = getCurrentFocus();

                if (v == null) v = new View(this);

                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            });

            // A task can only start from a tap, which comes after onCreate returns, so the bar is
            // assigned before any task callback reads it.
            progressBar = findViewById(R.id.pbLine);
            progressBar.setBackgroundColor(AppInstallHelper.getColor(this, sharedPreferences.getInt("tool_bar_color", R.color.blue)));
            // MULTIPLY tints the indeterminate drawable with white over the toolbar-colored
            // background.
            progressBar.getIndeterminateDrawable().setColorFilter(AppInstallHelper.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            // Runs after setContentView, because it looks up the layout's views by id.
            applyThemeColors();

        } catch (Throwable ignored) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own; only the default menu handling applies.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar back arrow closes the screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, the same as the toolbar arrow.
        finish();
    }

    /**
     * AsyncTask to handle compression in a background thread to prevent UI blocking.
     */
    @SuppressLint("StaticFieldLeak")
    public class CompressTask extends AsyncTask<Void, Void, String> {

        /**
         * Form values captured at tap time; the background thread reads only these fields and
         * never the views.
         */
        public String fileName;
        public String password;
        public int compressionLevel;
        public int encryptionMode;
        public ArrayList<ApkObject> fileObjects;

        public CompressTask(String fileName, String password, int compressionLevel, int encryptionMode, ArrayList<ApkObject> fileObjects) {

            this.fileObjects = fileObjects;
            this.fileName = fileName;
            this.password = password;
            this.compressionLevel = compressionLevel;
            this.encryptionMode = encryptionMode;

        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the work starts; MainActivity's static bar is shown as
            // well when it exists.
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            if (MainActivity.progressBar != null) MainActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... voids) {

            // Empty is the failure signal: it stays empty if an exception strikes before the path
            // is built, and the catch resets it, so onPostExecute treats an empty string as
            // failure.
            String zipPath = "";

            try {

                // These parameters hold the method, the level and, when a password is given, the
                // AES settings; the same object is applied to every added entry.
                ZipParameters zipParameters = new ZipParameters();

                // Compression method
                zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);

                // Set compression level
                zipParameters.setCompressionLevel(compressionLevel == 0 ? CompressionLevel.FASTEST :
                        compressionLevel == 1 ? CompressionLevel.FAST :
                                compressionLevel == 2 ? CompressionLevel.NORMAL :
                                        compressionLevel == 3 ? CompressionLevel.MAXIMUM : CompressionLevel.NORMAL);

                // Get output path
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                // With "path" unset, the folder from FileUtils.getApkPathFolder() is used. For
                // folder F and name "backup", the result is F/backup.zip, and an empty name gives
                // F/.zip.
                zipPath = sharedPreferences.getString("path", FileUtils.getApkPathFolder()) + File.separator + this.fileName + ".zip";

                // Set encryption if necessary
                ZipFile zipFile;

                // If necessary, set password protection
                if (!this.password.isEmpty()) {

                    // Set encryption files
                    zipParameters.setEncryptFiles(true);

                    // Set AES encryption
                    zipParameters.setEncryptionMethod(EncryptionMethod.AES);

                    // Set key strength
                    zipParameters.setAesKeyStrength(this.encryptionMode == 1 ? AesKeyStrength.KEY_STRENGTH_192 :
                            this.encryptionMode == 2 ? AesKeyStrength.KEY_STRENGTH_256 : AesKeyStrength.KEY_STRENGTH_128);

                    // Init ZIP file
                    zipFile = new ZipFile(zipPath, this.password.toCharArray());

                } else {
                    // Init ZIP file
                    zipFile = new ZipFile(zipPath);
                }

                // Makes zip4j's add calls block on this background thread, so the path is returned
                // only after every entry is written and any error reaches the catch below.
                zipFile.setRunInThread(false);

                // Start zipping ApkObjects
                if (this.fileObjects != null && this.fileObjects.size() > 0) {

                    // Null entries are skipped; folders are added with their contents via
                    // addFolder, and everything else is added as a single file via addFile.
                    for (ApkObject apkObject : this.fileObjects)
                        if (apkObject != null) {

                            if (apkObject.isFolder)
                                zipFile.addFolder(new File(apkObject.filePath), zipParameters);
                            else
                                zipFile.addFile(new File(apkObject.filePath), zipParameters);

                        }

                }

            } catch (Throwable ex) {
                // Any failure, including one partway through the list, makes the task report an
                // empty path.
                ex.printStackTrace();
                zipPath = "";
            }

            return zipPath;

        }

        /**
         * Runs on the UI thread. It finishes the activity only when compression succeeded.
         */
        @Override
        public void onPostExecute(String zipPath) {

            // Hide progress bar
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // MainActivity's bar and adapter are used only when set; refreshData runs on both
            // success and failure.
            if (MainActivity.progressBar != null)
                MainActivity.progressBar.setVisibility(View.GONE);

            if (MainActivity.apkListAdapter != null)
                MainActivity.apkListAdapter.refreshData();

            // An empty path means compression failed: no "done" notice, and the screen stays open
            // with its button enabled again.
            findViewById(R.id.btnCompress).setEnabled(true);
            if (zipPath.isEmpty()) return;

            // Create notify

            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
            // Notifications stay off unless the "notify" preference was stored as true.
            boolean notify = sharedPreferences.getBoolean("notify", false);

            if (notify) {

                // The "notify" channel given here is replaced by setChannelId below, so the
                // notification is posted to "notify_zip", which is created further down on Android
                // 8.0 and later.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify");

                notificationBuilder.setSmallIcon(R.drawable.ic_small_icon);
                notificationBuilder.setContentTitle(getString(R.string.zip_done));
                notificationBuilder.setContentText(zipPath);
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setChannelId("notify_zip");
                notificationBuilder.setAutoCancel(true);

                Notification notification = notificationBuilder.build();
                // Repeats what setAutoCancel(true) already set: tapping the notification dismisses
                // it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // Creating a channel whose id already exists adds no second channel, so
                        // repeating this on every success only updates the existing one.
                        NotificationChannel notificationChannel = new NotificationChannel("notify_zip",
                                "zip", NotificationManager.IMPORTANCE_HIGH);

                        notificationManager.createNotificationChannel(notificationChannel);

                    }

                    // With the fixed id 3, a later successful zip replaces this notification
                    // instead of adding another.
                    notificationManager.notify(3, notification);
                }

            }

            // Close activity
            ZipFileActivity.this.finish();

        }
    }

    /**
     * Apply colors based on the current theme.
     */
    public final void applyThemeColors() {

        SharedPreferences sharedPreferences;
        boolean darkMode;

        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // colorWhite holds R.color.dark_light; it serves as text color in dark mode and as
        // background in light mode.
        int colorWhite = AppInstallHelper.getColor(this, R.color.dark_light);
        int colorBlackText = AppInstallHelper.getColor(this, R.color.black_item);
        int colorBlackBackground = AppInstallHelper.getColor(this, R.color.black_background);

        // The accent comes from the same "tool_bar_color" preference that colors the toolbar and
        // button.
        int colorAccentLight = AppInstallHelper.getColor(this, sharedPreferences.getInt("tool_bar_color", R.color.blue));

        LinearLayout ll_main = findViewById(R.id.llMain);

        TextView tvBasic = findViewById(R.id.tvBasic);
        TextView tvFileName = findViewById(R.id.tvFileName);
        TextView tvCompression = findViewById(R.id.tvCompression);
        TextView tvAdvanced = findViewById(R.id.tvAdvanced);
        TextView tvPassword = findViewById(R.id.tvPassword);
        TextView tvEncryption = findViewById(R.id.tvEncryption);

        EditText etFileName = findViewById(R.id.etFileName);
        EditText etZipPassword = findViewById(R.id.etZipPassword);

        // Defaults to false, so the light branch applies when the preference was never saved.
        darkMode = sharedPreferences.getBoolean("dark_mode", false);

        // The two section headers take the accent color in both modes.
        tvBasic.setTextColor(colorAccentLight);
        tvAdvanced.setTextColor(colorAccentLight);

        if (darkMode) {

            ll_main.setBackgroundColor(colorBlackBackground);

            tvFileName.setTextColor(colorWhite);
            tvCompression.setTextColor(colorWhite);
            tvPassword.setTextColor(colorWhite);
            tvEncryption.setTextColor(colorWhite);

            etFileName.setTextColor(colorWhite);
            etZipPassword.setTextColor(colorWhite);


        } else {

            ll_main.setBackgroundColor(colorWhite);

            tvFileName.setTextColor(colorBlackText);
            tvCompression.setTextColor(colorBlackText);
            tvPassword.setTextColor(colorBlackText);
            tvEncryption.setTextColor(colorBlackText);

            etFileName.setTextColor(colorBlackText);
            etZipPassword.setTextColor(colorBlackText);

        }

    }

}
