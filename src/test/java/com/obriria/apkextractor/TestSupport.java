/*
 * Provides the shared helpers for the Robolectric tests. An executor override counts every
 * AsyncTask, so a wait can tell when background work and the main looper have both gone quiet.
 * Other helpers build real APKs with the aapt tool and archives with zip4j, register fake
 * packages, launchers and intent handlers in the shadow package manager, and start screens with
 * parcelled intents. The tap helpers drive popup menus and action modes. countTasks must install
 * its counter before a screen starts any task, because waitForTasks, tapPopupItem, tapAction and
 * cleanUp all read that counter.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the test classes share: waiting for the screens' AsyncTasks, making APKs and zips, the
 * storage permission, installed packages, taps on popup menus and action modes, started screens.
 * Every class calls {@link #countTasks()} in its @Before and {@link #cleanUp()} in its @After.
 */
public class TestSupport {

    /** AsyncTasks handed on and not yet done (the pool's own counts miss a task that a new worker
     *  thread has not picked up yet); a new counter each test, so a late task of the last test
     *  cannot upset it. */
    private static AtomicInteger running = new AtomicInteger();

    /**
     * Counts the AsyncTasks from here on; Robolectric resets the executor override after each test.
     * All tasks run on the thread pool then, those sent to the serial executor too.
     */
    public static void countTasks() {
        // A fresh counter is captured by the lambda, so a late task from an earlier test
        // decrements its own counter and not this one.
        AtomicInteger count = new AtomicInteger();
        running = count;
        // The count rises inside execute itself, before the pool hands the task to a worker, so a
        // task that has been queued but not yet picked up still keeps waitForTasks waiting.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            count.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    // The decrement sits in finally so a task that throws still counts as done;
                    // without it, waitForTasks would spin until its limit and fail.
                    count.decrementAndGet();
                }
            });
        });
    }

    /** Waits until no task runs and the main looper, idled twice, started none; fails after ~10 s. */
    public static void waitForTasks() throws InterruptedException {
        // The limit is 2000 rounds of a 5 ms sleep, which is 10 s plus the time spent idling.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (running.get() == 0) {
                // A second idle catches work that a result posted to the main looper starts: if
                // the first idle ran an onPostExecute that executes a new task, running is 1 again
                // and the loop goes on.
                ShadowLooper.idleMainLooper();
                if (running.get() == 0) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError(running.get() + " AsyncTasks still running after 10 s");
    }

    /** Waits (at most ~3 s) for what runs on a thread of its own, e.g. a list's search filter. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 300 rounds of 10 ms, about 3 s; unlike waitForTasks, this returns silently
        // on timeout and leaves the failure to the caller's assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling delivers whatever the background thread posted back to the main thread, which
            // is what done usually checks.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets the test's last tasks end (none reaches into the next test), then deletes the folder "APK
     * Extractor Pro" that FileUtils.getSdCardPath makes in the working folder when no card is found.
     */
    public static void cleanUp() throws IOException, InterruptedException {
        waitForTasks();
        // The relative path resolves against the JVM's working folder.
        Path stray = Paths.get("APK Extractor Pro");
        if (!Files.exists(stray)) return;
        try (Stream<Path> paths = Files.walk(stray)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted; delete results are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Preferences file named after the package, in private mode; tests set switches such as
     * "notify" here before starting a screen.
     */
    public static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File apk(File dir, String name, String pkg, int code, String version) throws Exception {
        // Same APK with no padding asset.
        return apk(dir, name, pkg, code, version, 0);
    }

    /** An APK with the package's manifest (and padKb KB of incompressible assets), linked by aapt. */
    public static File apk(File dir, String name, String pkg, int code, String version, int padKb) throws Exception {
        // The temporary folder holds the manifest and assets only as aapt's input and is not
        // removed afterwards.
        File tmp = Files.createTempDirectory("manifest").toFile(), assets = new File(tmp, "assets");
        File manifest = new File(tmp, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + version
                + "\"><application/></manifest>").getBytes());
        // The assets folder is made even without padding, because -A is always passed to aapt.
        assets.mkdir();
        if (padKb > 0) {
            // The extra byte makes the file just over padKb KB; random bytes do not compress, so
            // the APK grows by about that much, and seed 1 gives the same bytes on every run.
            byte[] pad = new byte[padKb * 1024 + 1];
            new Random(1).nextBytes(pad);
            Files.write(new File(assets, "pad.bin").toPath(), pad);
        }
        dir.mkdirs();
        File out = new File(dir, name);
        // Needs aapt on the PATH and the framework resources at that path; -f overwrites an
        // existing output file.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-A", assets.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).redirectErrorStream(true).start();
        // Reading the merged output before waitFor keeps aapt from blocking on a full pipe.
        String output = new String(p.getInputStream().readAllBytes());
        // aapt's output becomes the assertion message, so a link error shows in the test failure.
        assertEquals(output, 0, p.waitFor());
        return out;
    }

    /** A zip of the given files and folders; AES-encrypted when a password is given. */
    public static File zip(File out, String password, File... entries) throws Exception {
        ZipParameters params = new ZipParameters();
        if (password != null) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
        }
        // The password is only given to ZipFile when encrypting; otherwise entries are written
        // plain.
        ZipFile zip = password == null ? new ZipFile(out) : new ZipFile(out, password.toCharArray());
        for (File e : entries) {
            // A folder is added with its contents under its own name; a file goes to the archive
            // root.
            if (e.isDirectory()) zip.addFolder(e, params);
            else zip.addFile(e, params);
        }
        return out;
    }

    public static File write(File file, String text) throws Exception {
        // Parent folders are created first; the text is written in the platform's default charset,
        // replacing any earlier content.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /** Installs the package, with the APK file (if any) as its source. */
    public static void install(String pkg, String label, int code, String version, File apk, long installed,
                               long updated, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.setLongVersionCode(code);
        info.firstInstallTime = installed;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only FLAG_SYSTEM is set or cleared; every other flag stays 0.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Both source fields point at the same APK; with no file, both stay null.
        if (apk != null) info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** An activity of the package that the launcher starts. */
    public static void addLauncher(String pkg) {
        // The launcher activity's class name is always the package plus ".Main".
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is added only if it is not already present, so two calls for one package
        // keep one activity.
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** Another app that handles the intent, as a device has one. */
    public static void addHandler(Intent intent) {
        // The intent resolves to a fixed outside package, so a screen that asks whether something
        // handles the intent finds a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.test.handler";
        info.activityInfo.name = "com.test.handler.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Taps the button that opens a popup menu, then the menu's item, and waits for the tasks. */
    public static void tapPopupItem(View button, int itemId) throws InterruptedException {
        button.performClick();
        // Idling runs what the click posted, so the popup window exists before it is read.
        ShadowLooper.idleMainLooper();
        // The menu rows live in a ListView somewhere inside the latest popup's content view.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by item id, not by position, so hidden or reordered items do not
            // shift the tap.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The row is clicked without a view; both its position and its id are given as i.
                list.performItemClick(null, i, i);
                waitForTasks();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Searches depth first and returns the first ListView found, or null when the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Taps the action mode's item, as the user would, and waits for the tasks. */
    public static void tapAction(ActionMode mode, int id) throws InterruptedException {
        // The item is run through the action mode's menu, which invokes its callback as a tap
        // would.
        mode.getMenu().performIdentifierAction(id, 0);
        waitForTasks();
    }

    public static Menu toolbarMenu(Activity a) {
        // Assumes the screen's layout has a Toolbar with the id toolbar.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** The intent as Android hands it over: parcelled. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // The round trip through a Parcel gives the screen rebuilt extras, so an extra that cannot
        // be parcelled fails here as it would on a device.
        intent.writeToParcel(parcel, 0);
        // The position is rewound to the start so reading begins at what was just written.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are read lazily, so the test's class loader is set before the screen unparcels
        // objects of the app's own classes.
        delivered.setExtrasClassLoader(TestSupport.class.getClassLoader());
        return delivered;
    }

    /** Starts the screen with the intent as Android hands it over. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so views and their first
        // tasks exist on return.
        return Robolectric.buildActivity(type, parcelled(intent)).setup().get();
    }

    /** The streams of a share chooser's intent. */
    public static List<Uri> sharedUris(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Fails unless the chooser wraps an ACTION_SEND_MULTIPLE intent, whose stream list is
        // returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** Measures and lays out the view (a decor view, a list) 480 pixels wide and height high. */
    public static void layout(View view, int height) {
        // Both specs are EXACTLY, so the view takes exactly 480 × height; a RecyclerView then
        // binds only the rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }
}
