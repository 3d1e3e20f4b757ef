/*
 * Copies the package files of chosen apps into a folder named in shared preferences and can share
 * the copies, alongside general file helpers for size text, extension-based icons, copy, move,
 * delete and finding a removable storage volume. extractAppsToFolder makes sure the folder exists,
 * then starts ExtractTask on the thread pool. ExtractTask copies each entry with copyFileAuto and
 * records the result in extractedPath. When it finishes, it either starts ShareApkTask, which
 * turns the paths into URIs for AppInstallHelper, or posts a notification, and then it refreshes
 * the list adapter. Copying steps down from Files.copy to a channel transfer and then to a plain
 * stream copy whenever a step throws or the sizes differ. The static helpers share no state, while
 * the inner tasks read the outer context field.
 */
package app.files2;

import app.explorer.ApkListAdapter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.files.AppPreferences;
import app.files.FileConstants;
import app.util.AppInstallHelper;

import com.obriria.apkextractor.MainActivity;
import com.obriria.apkextractor.R;

import net.lingala.zip4j.model.FileHeader;

import model.AppInfo;
import model.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;

import object.FileObject;

public class FileUtils {

    /**
     * ExtractTask and ShareApkTask are inner classes and read this field while they run, for
     * preferences, notifications and the FileProvider call, so it has to stay set until they
     * finish.
     */
    public Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * The folder comes from the "path" preference, and createApkFolder makes only its last level.
     * The task runs on THREAD_POOL_EXECUTOR, so it does not wait behind AsyncTasks queued on the
     * default serial executor.
     */
    public void extractAppsToFolder(ArrayList<AppInfo> apkList, boolean shareApp, ProgressBar progressBar) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // getApkPathFolder is evaluated as the default argument on every call, so the default
        // folder is created even when a path is already stored.
        String path = sharedPreferences.getString("path", FileUtils.getApkPathFolder());
        FileUtils.createApkFolder(path);

        new ExtractTask(apkList, shareApp, progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    public class ExtractTask extends AsyncTask<Void, Void, Void> {

        /**
         * This is the caller's own list: extractedPath is written into its entries, and the same
         * list is handed on to ShareApkTask.
         */
        public ArrayList<AppInfo> apkList;
        public ProgressBar progressBar;
        public boolean shareApps;

        public ExtractTask(ArrayList<AppInfo> apkList, boolean shareApps, ProgressBar progressBar) {
            this.apkList = apkList;
            this.progressBar = progressBar;
            this.shareApps = shareApps;
        }

        @Override
        protected void onPreExecute() {
            // ShareApkTask.onPostExecute is what sets the bar back to GONE after sharing.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String extension = sharedPreferences.getString("apk_extension", ".apk");
            String path = sharedPreferences.getString("path", FileUtils.getApkPathFolder());

            String dstPath;

            for (int i = 0; i < apkList.size(); i++) {

                // The folder is checked again for each entry, so if it disappears partway through,
                // the remaining entries are skipped.
                File exFolder = new File(path);

                if (exFolder.exists() && exFolder.isDirectory()) {

                    // Removes the characters \ / : * ? " < > | so the app name can serve as a file
                    // name, for example "My:App?" becomes "MyApp".
                    String name = apkList.get(i).name.replaceAll("[\\\\/:*?\"<>|]", "");
                    String srcApkPath = apkList.get(i).getApkPath();

                    // The stored extension includes its dot. With the name "MyApp", version "1.2"
                    // and the default ".apk", the short form gives "MyApp 1.2.apk" and the long
                    // form adds the package name, giving "MyApp 1.2 com.example.app.apk".
                    if (sharedPreferences.getBoolean("get_short_name", false))
                        dstPath = exFolder.getAbsolutePath() + File.separator + name + " " + apkList.get(i).version + extension;
                    else
                        dstPath = exFolder.getAbsolutePath() + File.separator + name + " " + apkList.get(i).version + " "
                                + apkList.get(i).packageName + extension;

                    // A failed copy leaves extractedPath as it was and moves on to the next entry,
                    // so callers can tell which entries succeeded.
                    try {
                        FileUtils.copyFileAuto(new File(srcApkPath), new File(dstPath));
                        apkList.get(i).extractedPath = dstPath;
                    } catch (Throwable ignored) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (context != null) {
                // When sharing, no notification is posted; ShareApkTask takes over the progress
                // bar.
                if (shareApps)
                    new ShareApkTask(apkList, progressBar)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("notify", false)) {
                        final String CHANNEL_ID = "notify_copy";
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                        builder.setSmallIcon(R.drawable.ic_stat_noti);
                        builder.setContentTitle(context.getString(R.string.extract_done));
                        builder.setContentText(context.getString(R.string.has_been_copied));
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                        builder.setChannelId(CHANNEL_ID);
                        builder.setAutoCancel(true);
                        Notification notification = builder.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            // Creating a channel that already exists does not change its
                            // importance, so running this on every completion only registers the
                            // channel the first time.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "copy", NotificationManager.IMPORTANCE_HIGH);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                            // The fixed id 1 makes each new completion replace the previous
                            // notification instead of adding another one.
                            notificationManager.notify(1, notification);
                        }
                    }
                }

                // The adapter is read from a static field on the activity and is refreshed on both
                // paths, so the new extractedPath values show up in the list.
                ApkListAdapter adapter = MainActivity.apkListAdapter;
                if (adapter != null)
                    adapter.refreshData();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ShareApkTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

        public ArrayList<AppInfo> apkList;
        public ProgressBar progressBar;

        public ShareApkTask(ArrayList<AppInfo> apkList, ProgressBar progressBar) {
            this.apkList = apkList;
            this.progressBar = progressBar;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {

            ArrayList<Uri> uris = new ArrayList<>();

            try {
                for (int i = 0; i < apkList.size(); i++) {

                    String apkPath;
                    if (!apkList.get(i).getShareApkPath().isEmpty())
                        apkPath = apkList.get(i).getShareApkPath();
                    else
                        apkPath = apkList.get(i).getApkPath();

                    if (!apkPath.isEmpty()) {
                        File file = new File(apkPath);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String authority = context.getApplicationContext().getPackageName() + ".provider";
                            uri = FileProvider.getUriForFile(context, authority, file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        uris.add(uri);
                    }
                }
            } catch (Throwable ignored) {
            }
            return uris;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {
            super.onPostExecute(uris);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // The share sheet opens only when at least one URI was built.
            if (uris.size() > 0)
                AppInstallHelper.shareApkVia(context, uris);
        }
    }

    /**
     * This task is static and needs no context. delete swallows its own errors, so the task
     * reports no result.
     */
    public static class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak")
        public ProgressBar progressBar;
        @SuppressLint("StaticFieldLeak")
        public String path;

        public DeleteFilesTask(String path, ProgressBar progressBar) {
            this.progressBar = progressBar;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            delete(path);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

    }

// --Comentario de registro: iniciar la información del archivo para facilitar el orden y el acceso a los datos --

    public static FileObject createFileObject(File f) {
        // A path that is neither a file nor a folder, such as a missing one, keeps the defaults:
        // size "0", icon -1 and child count -1. For a folder, length() is the size of the
        // directory entry rather than of its contents, and the child count stays -1 when listFiles
        // returns null because the folder is unreadable.
        String fileName = f.getName();
        String filePath = f.getPath();
        String fileExtension = "";
        int fileIcon = -1;
        long fileSizeB = 0;
        String fileSizeMB = "0";
        long lastModDate = f.lastModified();
        int childCount = -1;
        boolean isTypeFile = f.isFile();
        boolean isTypeFolder = f.isDirectory();

        if (f.isDirectory()) {
            fileSizeB = f.length();
            fileSizeMB = fileSizeToMb(f.length());
            fileIcon = R.drawable.ic_folder_yellow;
            File[] children = f.listFiles();
            childCount = (children != null) ? children.length : -1;
        } else if (f.isFile()) {
            fileSizeB = f.length();
            fileSizeMB = fileSizeToMb(f.length());
            fileExtension = getFileExtension(f.getName());
            fileIcon = getIconType(fileExtension);
        }

        return new FileObject(fileName, filePath, fileExtension, fileIcon, fileSizeMB, fileSizeB,
                childCount, isTypeFile, isTypeFolder, lastModDate);
    }

// -- Comentario de registro: iniciar la información del archivo para el modo desenterrar --

    public static FileItem fileHeaderToObject(FileHeader fileHeader) {
        // Zip entry names use "/" as the separator. For "docs/a.txt" this gives the name "a.txt",
        // the path "docs" and the extension "txt". A zero size is shown as an empty string instead
        // of "0".
        String fileName;
        long fileSize = fileHeader.getUncompressedSize();
        String fileSizeMb = fileSizeToMb(fileSize);
        String fileExtension = getFileExtension(fileHeader.getFileName());
        int iconType = getIconType(fileExtension);
        if (fileSizeMb.equalsIgnoreCase("0")) fileSizeMb = "";
        if (fileHeader.getFileName().lastIndexOf("/") != -1)
            fileName = fileHeader.getFileName().substring(fileHeader.getFileName().lastIndexOf("/") + 1);
        else
            fileName = fileHeader.getFileName();
        return new FileItem(fileHeader, fileName, getPath(fileHeader.getFileName()),
                fileExtension, iconType, fileSizeMb, fileSize, fileHeader.getLastModifiedTime());
    }

// -- Comentario de registro: devuelve true si las listas difieren en tamaño o en algún nombre; false si son iguales o alguna es nula --

    public static boolean areNameListsDifferent(File[] list1, File[] list2) {
        // Names are compared position by position and ignoring case, so ["A","b"] against
        // ["a","B"] counts as equal, while the same names in another order count as different.
        boolean same = false;
        if (list1 != null && list2 != null) {
            if (list1.length == list2.length) {
                same = true;
                int i = 0;
                while (i < list1.length && same) {
                    if (!list1[i].getName().equalsIgnoreCase(list2[i].getName()))
                        same = false;
                    i++;
                }
            }
        } else same = true;
        return !same;
    }

    /**
     * This is a linear, case-insensitive search, so an empty list always gives true.
     */
    public static boolean notInList(String sdCard, ArrayList<String> list) {
        boolean found = false;
        int i = 0;
        while (i < list.size() && !found) {
            if (sdCard.equalsIgnoreCase(list.get(i)))
                found = true;
            i++;
        }
        return !found;
    }

    /**
     * File.length() returns 0 for a missing file, so a missing dst matches an empty src.
     */
    public static boolean hasSameSize(File src, File dst) {
        return src.length() == dst.length();
    }

    /**
     * digitGroups is the whole part of the size's logarithm to base 1024 and picks the unit. For
     * 1536, log10(1536)/log10(1024) is about 1.06, so the unit is Kb and 1536/1024 prints as "1.5
     * Kb". For 1048576 the result is "1 Mb". The pattern keeps at most two decimals and adds the
     * locale's grouping separators.
     */
    public static String fileSizeToMb(long size) {
        if (size <= 0)
            return "0";
        String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
        return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns the absolute path of the first entry named "android" in any case, or "" if there is
     * none. files must not be null.
     */
    public static String getAndroidFolderFromFileList(File[] files) {
        int i = 0;
        boolean found = false;
        while (i < files.length && !found) {
            if (files[i].getName().toLowerCase().equalsIgnoreCase("android"))
                found = true;
            else i++;
        }
        if (found && files[i] != null)
            return files[i].getAbsolutePath();
        else return "";
    }

    /**
     * Because getFileExtension returns the whole name when there is no dot, an entry named just
     * "apk" also matches here.
     */
    public static String getApkFromFileList(File[] files) {
        int i = 0;
        boolean found = false;
        while (i < files.length && !found) {
            if (getFileExtension(files[i].getName()).equalsIgnoreCase("apk"))
                found = true;
            else i++;
        }
        if (found && files[i] != null)
            return files[i].getAbsolutePath();
        else return "";
    }

    public static String getExternalStorage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

// -- Comentario de registro: crear directorio --

    public static String getApkPathFolder() {
        // mkdir creates only this one level and its result is not checked, so the returned path
        // may not exist if creation failed.
        File folder = new File(Environment.getExternalStorageDirectory(), "APK Extractor Pro");
        if (!folder.exists()) folder.mkdir();
        return folder.getAbsolutePath();
    }

// -- Comentario de registro: crear ruta en caso de que la tarjeta SD sea reconocida por la aplicación --

    public static String getSdCardPath(Context context) {
        // The listing of the primary storage is the baseline: a candidate whose listing matches it
        // by name is taken to be the primary storage seen under another path and is rejected.
        File[] primaryFiles = Environment.getExternalStorageDirectory().listFiles();
        String mExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String mSecondStorage = System.getenv("SECONDARY_STORAGE");
        String mEmulatedExternalStorage = System.getenv("EMULATED_STORAGE_TARGET");
        String path;
        File appFolder;
        File volume;
        boolean bFound = false;

        // The environment variables are tried in this order: EXTERNAL_STORAGE, then
        // SECONDARY_STORAGE, then EMULATED_STORAGE_TARGET. A variable's own path is the candidate
        // volume, since it is the parent of appFolder. It is accepted only if the app folder
        // already exists there and is writable and the volume's listing differs from the primary
        // one. A null listing on either side counts as not different.
        if (mExternalStorage == null) {
            if (mSecondStorage != null) {
                appFolder = new File(mSecondStorage, "APK Extractor Pro");
                if (appFolder.getParent() == null)
                    path = null;
                else {
                    volume = new File(appFolder.getParent());
                    if (appFolder.isDirectory() && appFolder.canWrite() && areNameListsDifferent(primaryFiles, volume.listFiles()))
                        path = volume.getAbsolutePath();
                    else
                        path = null;
                }
            } else if (mEmulatedExternalStorage == null) {
                path = null;
            } else {
                appFolder = new File(mEmulatedExternalStorage, "APK Extractor Pro");
                if (appFolder.getParent() == null)
                    path = null;
                else {
                    volume = new File(appFolder.getParent());
                    if (appFolder.isDirectory() && appFolder.canWrite() && areNameListsDifferent(primaryFiles, volume.listFiles()))
                        path = volume.getAbsolutePath();
                    else
                        path = null;
                }
            }
        } else {
            appFolder = new File(mExternalStorage, "APK Extractor Pro");
            if (appFolder.getParent() != null) {
                volume = new File(appFolder.getParent());
                if (appFolder.isDirectory() && appFolder.canWrite() && areNameListsDifferent(primaryFiles, volume.listFiles()))
                    path = volume.getAbsolutePath();
                else path = null;
            } else path = null;
        }
        // The fallback tries every combination of storage root, alias and name from the constant
        // lists, checking root+alias/name. The first writable folder that passes isFolderCreatable
        // and the listing check sets bFound, which ends all three loops.
        if (path == null) {
            int i = 0, k = 0;
            while (i < FileConstants.storageRoots.size() && !bFound) {
                k = 0;
                while (k < FileConstants.externalSdNames.size() && !bFound) {
                    int j = 0;
                    while (j < FileConstants.externalSdAliases.size() && !bFound) {
                        volume = new File(FileConstants.storageRoots
                                .get(i) + FileConstants.externalSdAliases.get(j), FileConstants.externalSdNames.get(k));
                        if (volume.isDirectory() && volume.canWrite())
                        {
                            path = volume.getAbsolutePath();
                            if (isFolderCreatable(path) && areNameListsDifferent(primaryFiles, volume.listFiles()))
                            bFound = true;
                            else path = null;
                        }
                        j++;
                    }
                    // If no alias worked for this name: under the "/storage/" root, each child
                    // whose name contains a hyphen is checked as a volume; under any other root,
                    // root/name is checked directly. Because this sits inside the name loop, the
                    // "/storage/" scan runs again for each name until a match is found.
                    if (!bFound) {
                        if (FileConstants.storageRoots.get(i)
                                .equalsIgnoreCase("/storage/")) {
                            File storageRoot = new File(FileConstants.storageRoots.get(i));
                            File[] filelist = storageRoot.listFiles();
                            if (filelist != null) {
                                int q = 0;
                                while (q < filelist.length && !bFound) {
                                    if (filelist[q].getName().contains("-")) {
                                        path = filelist[q].getAbsolutePath();
                                        if (isFolderCreatable(path) && areNameListsDifferent(primaryFiles, filelist[q].listFiles()))
                                             bFound = true;
                                        else path = null;
                                    }
                                    q++;
                                }
                            }
                        }
                        else {
                            volume = new File(FileConstants.storageRoots.get(i),
                                    FileConstants.externalSdNames.get(k));
                            if (volume.isDirectory() && volume.canWrite())
                            {
                                path = volume.getAbsolutePath();
                                if (isFolderCreatable(path) && areNameListsDifferent(primaryFiles, volume.listFiles()))
                                    bFound = true;
                                else path = null;
                            }
                        }
                    }
                    k++;
                }
                i++;
            }
            // A volume found by the search is returned only if the app folder can be created on it
            // and is writable. Otherwise the code goes on to the app-specific directory check.
            if (bFound) {
                appFolder = new File(path, "APK Extractor Pro");
                if (!appFolder.exists()) appFolder.mkdirs();
                if (appFolder.isDirectory() && appFolder.canWrite())
                    return path;
            }
        }
        // On M and later, if one of the app's own external files directories lies under path, the
        // path is narrowed to that app's data folder, which the app can write to. For example,
        // "/storage/1234-ABCD" becomes "/storage/1234-ABCD/Android/data/<package>".
        if (context != null && path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File[] appFilesDirs = context.getExternalFilesDirs("APK Extractor Pro");

            if (appFilesDirs != null && appFilesDirs.length > 0) {
                boolean onAppFilesDir = false;
                int i = 0;
                while (i < appFilesDirs.length && !onAppFilesDir) {
                    if (appFilesDirs[i] != null && appFilesDirs[i].getAbsolutePath().contains(path))
                        onAppFilesDir = true;
                    else i++;
                }
                if (onAppFilesDir) {
                    path = path.concat("/Android/data/" + context.getPackageName());
                    return path;
                }
            }
        }
        // path can still be null at this point, and it is returned as it is, so callers have to
        // handle null.
        appFolder = new File(path, "APK Extractor Pro");
        if (!appFolder.exists()) appFolder.mkdirs();
        return path;
    }

// -- Comentario de registro: comprueba si la ruta existe o puede crearse; la carpeta creada para la prueba se borra --

    public static boolean isFolderCreatable(String dirPath) {
        // Any throw, such as a SecurityException from mkdirs, results in false.
        boolean creatable = false;
        try {
            File dir = new File(dirPath);
            if (dir.exists()) creatable = true;
            else if (dir.mkdirs()) {
                dir.delete();
                dir.getParentFile().delete();
                creatable = true;
            }
        } catch (Throwable ignored) {
        }
        return creatable;
    }

    /**
     * A single transferFrom call can move fewer bytes than requested, which is why the sizes are
     * compared afterwards and the stream copy runs on a mismatch.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        boolean bSuccess = true;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
            if (!hasSameSize(src, dst)) copyFileStreams(src, dst);
        } catch (Throwable t) {
            bSuccess = false;
        }
        // The closes below may repeat the earlier ones, and closing a channel twice does nothing.
        // The stream copy then also runs when opening or transferring threw.
        try {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        } catch (Throwable ignored) {
        }
        if (!bSuccess) copyFileStreams(src, dst);
    }

    public static void copyFileAuto(File src, File dst) throws IOException {
        // java.nio.file.Files exists only from API 26, hence the version split. REPLACE_EXISTING
        // lets a repeated extraction overwrite the earlier copy. A throw or a size mismatch falls
        // back to copyFile, whose IOException reaches the caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) copyFile(src, dst);
        else {
            try {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (!hasSameSize(src, dst)) copyFile(src, dst);
            } catch (Throwable t) {
                copyFile(src, dst);
            }
        }
    }

    public static void copyFileStreams(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        IOException error = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // The data is copied in 64 KiB blocks. read returns -1 at the end of the stream, which
            // ends the loop.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            error = e;
        }
        try {
            if (in != null) in.close();
            // The output is flushed before it is closed. A copy error is thrown to the caller
            // once the streams are closed.
            if (out != null) out.flush();
            if (out != null) out.close();
        } catch (Throwable ignored) {
        }
        if (error != null) throw error;
    }

    /**
     * A throw is caught in the call where it happens, so one failed child does not stop its
     * siblings from being copied. The parent of a destination file is created one level deep with
     * mkdir.
     */
    public static void copyRecursive(File src, File dst) {
        if (src == null || dst == null) return;
        try {
            if (src.isDirectory()) {
                if (!dst.exists()) {
                    dst.mkdirs();
                }
                String[] fileList = src.list();
                if (fileList != null) {
                    for (String fileName : fileList) {
                        copyRecursive(new File(src, fileName), new File(dst, fileName));
                    }
                }
            } else {
                final File parent = dst.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdir();
                }
                copyFileAuto(src, dst);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void moveFile(File src, File dst) {
        // A folder is merged into dst when dst already exists, then the source is deleted.
        copyRecursive(src, dst);
        delete(src.getPath());
    }

    /**
     * The tree is deleted depth first because File.delete fails on a folder that still has
     * entries. Errors are swallowed, so a failure can leave the tree partly deleted.
     */
    public static void delete(String path) {
        try {
            File f = new File(path);
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child != null)
                            delete(child.getPath());
                    }
                }
            }
            f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null path is ignored, and mkdir creates only the last level of the path.
     */
    public static void createApkFolder(String path) {
        if (path != null) {
            File folderPath = new File(path);
            if (!folderPath.exists()) {
                folderPath.mkdir();
            }
        }
    }

    public static void createNewFolder(String path, String name) {
        File file = new File(path + File.separator + name);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    // -- Comentario de registro: Obtener información del directorio leyendo toda su información --

    public static long getFileSize(final File file) {
        // The result is the recursive sum of file lengths plus the lengths of the directory
        // entries themselves. A null file gives 0, and a throw returns whatever was summed up to
        // that point.
        long size = 0;
        try {
            if (file != null) {
                if (file.isDirectory()) {
                    size += file.length();
                    final File[] children = file.listFiles();
                    if (children != null && children.length > 0)
                        for (final File child : children) {
                            if (child != null)
                                size += getFileSize(child);
                        }
                } else
                    size = file.length();
            }
        } catch (Throwable ignored) {
        }
        return size;
    }

    /**
     * Returns true for names ending in ".apk" in any case, and also for a name that is just "apk".
     * A null name throws inside the try and gives false.
     */
    public boolean checkFileExtension(String fileName) {
        try {
            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            return fileExtension.equalsIgnoreCase("apk");
        } catch (Throwable e) {
            return false;
        }
    }

    public static String removeExtension(String s) {
        try {
            // With no dot, lastIndexOf gives -1 and substring throws, so the result is "". For
            // "a.tar.gz" the result is "a.tar".
            return s.substring(0, s.lastIndexOf('.'));
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String getFileExtension(String s) {
        try {
            // Takes the lowercased text after the last dot, so "a.tar.gz" gives "gz". With no dot
            // the whole name is returned lowercased, so "README" gives "readme".
            return s.substring(s.lastIndexOf(".") + 1).toLowerCase();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static int getIconType(String extension) {
        int iconId;
        // The checks test for substrings in this order, so "docx" matches "doc" and "tiff" matches
        // "tif". The "xapk" exclusion keeps those files from getting the plain apk icon.
        if (extension.contains("zip")) {
            iconId = R.drawable.ic_zip_file;
        } else if (extension.contains("apk") && !extension.contains("xapk")) {
            iconId = R.drawable.ic_apk_file;
        } else if (extension.contains("xapk")) {
            iconId = R.drawable.ic_xapk_file;
        } else if (extension.contains("jpg")) {
            iconId = R.drawable.ic_jpg_file;
        } else if (extension.contains("png")) {
            iconId = R.drawable.ic_png_file;
        } else if (extension.contains("bmp")) {
            iconId = R.drawable.ic_bmp_file;
        } else if (extension.contains("svg")) {
            iconId = R.drawable.ic_svg_file;
        } else if (extension.contains("ico")) {
            iconId = R.drawable.ic_ico_file;
        } else if (extension.contains("tif")) {
            iconId = R.drawable.ic_tif_file;
        } else if (extension.contains("gif")) {
            iconId = R.drawable.ic_gif_file;
        } else if (extension.contains("mp4")) {
            iconId = R.drawable.ic_mp4_file;
        } else if (extension.contains("mp3")) {
            iconId = R.drawable.ic_mp3_file;
        } else if (extension.contains("wma")) {
            iconId = R.drawable.ic_wma_file;
        } else if (extension.contains("wav")) {
            iconId = R.drawable.ic_wav_file;
        } else if (extension.contains("pdf")) {
            iconId = R.drawable.ic_pdf_file;
        } else if (extension.contains("doc")) {
            iconId = R.drawable.ic_docx_file;
        } else if (extension.contains("xls")) {
            iconId = R.drawable.ic_xls_file;
        } else if (extension.contains("txt")) {
            iconId = R.drawable.ic_txt_file;
        } else if (extension.contains("exe")) {
            iconId = R.drawable.ic_exe;
        } else {
            iconId = R.drawable.ic_file;
        }
        return iconId;
    }

// -- Comentario de registro: obtiene la ruta sin el nombre del archivo actual --

    public static String getPath(String path) {
        // "a/b/c.txt" gives "a/b". A path with no "/" is returned unchanged.
        return (path.lastIndexOf("/") != -1) ? path.substring(0, path.lastIndexOf("/")) : path;
    }

    public static boolean checkFolderPath(String path) {
        File folder = new File(path);
        // An absolute path passes when it names a writable folder, or a missing folder whose parent
        // is a writable folder, because createApkFolder creates only the last level.
        if (!folder.isAbsolute()) return false;
        if (folder.exists()) return folder.isDirectory() && folder.canWrite();
        File parent = folder.getParentFile();
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    public static String getFolderName(Context context) {
        // The name of the folder stored under "path", so "/sdcard/APK Extractor Pro" gives
        // "APK Extractor Pro".
        return new File(new AppPreferences(context).getApkPathFolder()).getName();
    }
}
