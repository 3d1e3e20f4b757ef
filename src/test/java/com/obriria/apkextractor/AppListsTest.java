/*
 * Drives MainActivity's user and system app lists through Robolectric. setUp installs three user
 * packages and one system package with fixed install and update times, versions and padded sizes.
 * start() builds the activity, waits for the loading tasks and selects the user list. Each test
 * then acts through rows, popup menus, the selection action mode or the search view, and reads
 * back the rows shown and the Intents started. MainActivity keeps its adapters and reload flags in
 * static fields shared by every test, so setUp clears the flags and cleanUp resets through
 * TestSupport.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.explorer.AppListAdapter;
import app.files2.PackageHelper;
import model.AppInfo;
import object.ApkObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The installed user apps and system apps lists of MainActivity and their actions, on
 * packages installed here, each with an APK file of its own (made with aapt) as its source.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {

    /**
     * C's package starts with "org.test" while the others start with "com.test", so a package
     * search can match C alone; S is installed as a system app and appears only in the system
     * list.
     */
    private static final String A = "com.test.alpha", B = "com.test.beta", C = "org.test.gamma", S = "com.test.sys";
    /**
     * The app's own package appears in the user list beside the three installed ones, making four
     * rows; under the default sort it comes last.
     */
    private static final String OWN = "com.obriria.apkextractor";
    /**
     * Static, so each package's APK is built only on its first install and reused by later tests;
     * tests also read it back to compare extracted bytes and shared paths.
     */
    private static final Map<String, File> APKS = new HashMap<>();

    private Application app;
    private PackageManager pm;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.countTasks();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // Granted before any test calls start(), since the extract and share tests write into
        // external storage.
        TestSupport.grantStorage();
        // One test leaves these static flags set to true, so they are cleared here to give every
        // test the same starting state.
        MainActivity.reloadApkFiles = MainActivity.reloadInstalledApps = MainActivity.reloadSystemApps = false;
        // Each key orders the three user apps differently: updated C,B,A; installed B,A,C; name
        // B,C,A; package A,B,C; version (as text) A,C,B; size C,A,B.
        install(A, "Zeta Notes", "9.0", 240, 120, 20, false);
        // B was installed and updated 2 hours ago, so its row is marked "New". Its lower-case
        // label "alpha Mail" sorts first by name only if case is ignored: in plain character order
        // 'M' and 'Z' would come before 'a'.
        install(B, "alpha Mail", "10.0", 2, 2, 0, false);
        // C was installed 720 hours ago but updated 1 hour ago, so its row is marked "Updated",
        // while A, updated 120 hours ago, shows no mark.
        install(C, "Mid Tool", "2.5", 720, 1, 40, false);
        // Deleting S later leaves the system list empty.
        install(S, "Sys Core", "1.0", 720, 720, 0, true);
        // The own package has no APK installed here; only its icon is set, so its row can still be
        // drawn.
        shadowOf(pm).setApplicationIcon(OWN, new ColorDrawable(1));
    }

    @After
    public void cleanUp() throws Exception {
        TestSupport.cleanUp();
    }

    /**
     * setup() runs create, start and resume; waiting for the tasks lets both lists fill before the
     * user-apps radio button makes rvUserApps the list on screen.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.waitForTasks();
        activity.findViewById(R.id.rbListUserApps).performClick();
    }

    @Test
    public void listsLoadWithDetailsSortedByLastUpdate() throws Exception {
        start();
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        // The default sort puts the latest update first: C (1 hour ago), B (2), A (120), then the
        // own package.
        assertEquals(Arrays.asList(C, B, A, OWN), shown(rv));
        View c = row(rv, C);
        assertEquals("Mid Tool", text(c, R.id.tvName));
        // Index 0 is C, the first row under the default sort; its 40 Kb of padding gives a size
        // shown in Kb.
        String size = MainActivity.appListAdapter.apps.get(0).size;
        assertTrue(size.endsWith("Kb"));
        assertEquals(size + " Version 2.5", text(c, R.id.tvVersion));
        // The dates come from the same helper the row uses, so the test holds whatever date format
        // it produces.
        String installed = new PackageHelper(app).getInstalledDate(C), updated = new PackageHelper(app).getUpdatedDate(C);
        assertEquals("Installed: " + installed + " - Updated: " + updated, text(c, R.id.tvInstalledUpdated));
        assertTrue(((ImageView) c.findViewById(R.id.ivIcon)).getDrawable() instanceof ColorDrawable);
        assertEquals("Updated", text(c, R.id.tvNew));
        assertEquals("New", text(row(rv, B), R.id.tvNew));
        assertEquals(View.GONE, row(rv, A).findViewById(R.id.tvNew).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyUserApps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // The system list is a separate RecyclerView that holds only S.
        activity.findViewById(R.id.rbListSystemApps).performClick();
        RecyclerView srv = activity.findViewById(R.id.rvSystemApps);
        assertEquals(Arrays.asList(S), shown(srv));
        assertEquals("Sys Core", text(row(srv, S), R.id.tvName));
    }

    @Test
    public void searchFiltersByNamePackageVersionOrSize() throws Exception {
        start();
        // Index 2 is A in the order C, B, A, OWN; its size text is used as a query below.
        String sizeOfA = MainActivity.appListAdapter.apps.get(2).size;
        // Matching ignores case: "zeta" finds the label "Zeta Notes" and "ORG.TEST" finds only C's
        // package.
        assertEquals(Arrays.asList(A), search("zeta"));
        assertEquals(Arrays.asList(C), search("ORG.TEST"));
        assertEquals(Arrays.asList(B), search("10.0"));
        assertEquals(Arrays.asList(A), search(sizeOfA));
        // An empty query brings back every app in sort order.
        assertEquals(Arrays.asList(C, B, A, OWN), search(""));
    }

    @Test
    public void searchBeforeTheDetailsLoadStillLoadsEveryApp() throws Exception {
        start();
        List<Runnable> held = new ArrayList<>();
        // The executor only collects each task's runnable, so the test decides when each of the
        // two loading steps runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity.appListAdapter.refreshData();
        // The first runnable fills the list; the second, run below, adds the details.
        held.remove(0).run(); // the list without details
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(A), search("zeta"));
        // The details arrive while the search shows only A, and the later checks prove they were
        // applied to every app and not only to the filtered ones.
        held.remove(0).run(); // the details, once the search has narrowed the list
        TestSupport.countTasks();
        assertEquals(Arrays.asList(C, B, A, OWN), search(""));
        // B was filtered out when its details arrived, yet its version line is shown once the
        // filter is cleared.
        assertEquals(View.VISIBLE, row(activity.findViewById(R.id.rvUserApps), B).findViewById(R.id.tvVersion).getVisibility());
    }

    @Test
    public void rowTapSelectsAndSelectAllToggles() throws Exception {
        start();
        AppListAdapter adapter = MainActivity.appListAdapter;
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        // A tap with no action mode open starts one with that row selected; the title reads
        // selected/total, and the total of 4 counts the own package.
        row(rv, A).performClick();
        assertEquals("1/4", adapter.actionMode.getTitle());
        assertTrue(adapter.actionMode.getMenu().findItem(R.id.action_extract).isVisible());
        assertEquals(activity.getColor(R.color.blue), ((ColorDrawable) row(rv, A).findViewById(R.id.llItemSelected).getBackground()).getColor());

        // Select-all toggles: the first tap selects all 4 rows, the second clears them, and with
        // nothing selected the delete item is hidden.
        TestSupport.tapAction(adapter.actionMode, R.id.action_select);
        assertEquals("4/4", adapter.actionMode.getTitle());
        assertEquals(4, adapter.countSelected());
        TestSupport.tapAction(adapter.actionMode, R.id.action_select);
        assertEquals("0/4", adapter.actionMode.getTitle());
        assertFalse(adapter.actionMode.getMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void extractCopiesApksIntoFolderAndRefreshesApkList() throws Exception {
        // With "notify" on, extraction ends with the notification checked below.
        TestSupport.prefs().edit().putBoolean("notify", true).apply();
        start();
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        row(rv, A).performClick();
        row(rv, B).performClick();
        TestSupport.tapAction(MainActivity.appListAdapter.actionMode, R.id.action_extract);
        // Copies are named "label version package.apk" inside "APK Extractor Pro" under external
        // storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "APK Extractor Pro");
        File a = new File(folder, "Zeta Notes 9.0 com.test.alpha.apk"), b = new File(folder, "alpha Mail 10.0 com.test.beta.apk");
        // Equal bytes show that the copy is the installed APK file itself.
        assertArrayEquals(Files.readAllBytes(APKS.get(A).toPath()), Files.readAllBytes(a.toPath()));
        assertTrue(b.exists());
        // The action mode closes once the extraction is done.
        assertNull(MainActivity.appListAdapter.actionMode);
        // The APK list is refreshed and now holds both new files.
        assertTrue(apkListPaths().containsAll(Arrays.asList(a.getPath(), b.getPath())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Extraction done", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With "get_short_name" on, the package is left out of the name: "Mid Tool 2.5.apk".
        TestSupport.prefs().edit().putBoolean("get_short_name", true).apply();
        popup(row(rv, C), R.id.action_extract);
        assertTrue(apkListPaths().contains(new File(folder, "Mid Tool 2.5.apk").getPath()));
    }

    @Test
    public void shareExtractsThenSendsChooserWithProviderUris() throws Exception {
        start();
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        row(rv, A).performClick();
        row(rv, C).performClick();
        TestSupport.tapAction(MainActivity.appListAdapter.actionMode, R.id.action_share);
        // sharedUris reads the URIs out of the started chooser Intent.
        List<Uri> uris = TestSupport.sharedUris(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, uris.size());
        // Every file is shared through the app's content provider authority, not as a file URI.
        for (Uri uri : uris) assertEquals("content://com.obriria.apkextractor.provider", uri.getScheme() + "://" + uri.getAuthority());
        // C comes first although A was tapped first; C is also the first of the two in the list
        // order C, B, A.
        assertTrue(uris.get(0).getPath().endsWith("Mid Tool 2.5 org.test.gamma.apk"));
        // Sharing leaves the extracted copy in the APK folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "APK Extractor Pro/Zeta Notes 9.0 com.test.alpha.apk").exists());

        popup(row(rv, B), R.id.action_share);
        uris = TestSupport.sharedUris(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("alpha Mail 10.0 com.test.beta.apk"));
    }

    @Test
    public void shareSendsInstalledApkWhenExtractFails() throws Exception {
        // A folder with the copy's name stands in the APK folder, so the copy fails.
        TestSupport.write(new File(Environment.getExternalStorageDirectory(), "APK Extractor Pro/alpha Mail 10.0 com.test.beta.apk/x"), "x");
        start();
        // B's copy path is already a folder, so the copy cannot be written.
        popup(row(activity.findViewById(R.id.rvUserApps), B), R.id.action_share);
        List<Uri> uris = TestSupport.sharedUris(shadowOf(activity).getNextStartedActivity());
        // The shared path ends with B's installed APK path, the file the copy was to be made from.
        assertTrue(uris.get(0).getPath().endsWith(APKS.get(B).getPath()));
    }

    @Test
    public void uninstallRequestsEachSelectedAndListsReloadOnReturn() throws Exception {
        start();
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        row(rv, A).performClick();
        row(rv, B).performClick();
        // One ACTION_DELETE Intent is started for each selected package, here A and then B.
        TestSupport.tapAction(MainActivity.appListAdapter.actionMode, R.id.action_delete);
        assertEquals("package:" + A, nextStarted(Intent.ACTION_DELETE).getDataString());
        assertEquals("package:" + B, nextStarted(Intent.ACTION_DELETE).getDataString());
        popup(row(rv, C), R.id.action_delete);
        assertEquals("package:" + C, nextStarted(Intent.ACTION_DELETE).getDataString());

        // The packages are removed from the shadow package manager directly, as a finished
        // uninstall would do.
        shadowOf(pm).deletePackage(B);
        shadowOf(pm).deletePackage(S);
        // Pausing and resuming is the return from the uninstaller; it reloads both lists because
        // the uninstall request set the reload flags.
        controller.pause().resume();
        TestSupport.waitForTasks();
        // B is gone and the others keep their update order.
        assertEquals(Arrays.asList(C, A, OWN), shown(rv));
        assertEquals(0, MainActivity.systemAppsAdapter.getItemCount());
        // The reload flags are cleared once the lists have reloaded.
        assertFalse(MainActivity.reloadInstalledApps || MainActivity.reloadSystemApps);
    }

    @Test
    public void rowMenuOpensAppStorePageLinkAndInfoAndIconOpensApp() throws Exception {
        // Gives A a launcher activity whose class name is A plus ".Main", which the Open action
        // starts.
        TestSupport.addLauncher(A);
        // Registered so the share-link and app-info Intents resolve to an activity under
        // Robolectric.
        TestSupport.addHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        TestSupport.addHandler(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.fromParts("package", A, null)));
        start();
        View a = row(activity.findViewById(R.id.rvUserApps), A);
        popup(a, R.id.action_open);
        assertEquals(A + ".Main", nextStarted(Intent.ACTION_MAIN).getComponent().getClassName());
        popup(a, R.id.action_play_store);
        assertEquals("market://details?id=" + A, nextStarted(Intent.ACTION_VIEW).getDataString());
        popup(a, R.id.action_share_link);
        // Share link wraps an ACTION_SEND in a chooser; the inner Intent carries the web store
        // link as its text and the label as its subject.
        Intent send = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + A, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Zeta Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        popup(a, R.id.action_app_info);
        assertEquals("package:" + A, nextStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
        // A tap on the icon starts the app, the same way the Open item does.
        a.findViewById(R.id.ivIcon).performClick();
        assertEquals(A + ".Main", nextStarted(Intent.ACTION_MAIN).getComponent().getClassName());
    }

    @Test
    public void eachSortKeyOrdersTheList() throws Exception {
        start();
        AppListAdapter adapter = MainActivity.appListAdapter;
        // The sort runs on a copy, so the adapter's own list is untouched; the own package is
        // removed so only the three set-up apps are compared.
        ArrayList<AppInfo> list = new ArrayList<>(adapter.allApps);
        list.removeIf(info -> info.packageName.equals(OWN));
        int[] keys = {R.id.rbAppUpdated, R.id.rbAppInstalled, R.id.rbAppName, R.id.rbAppPackage, R.id.rbAppVersion, R.id.rbAppSize};
        // Name and package sort ascending; the rest descend. Updated: 1, 2, 120 hours ago gives C,
        // B, A; installed: 2, 240, 720 hours ago gives B, A, C; version compared as text: "9.0" >
        // "2.5" > "10.0" gives A, C, B; size: 40, 20, 0 Kb of padding gives C, A, B.
        String[][] orders = {{C, B, A}, {B, A, C}, {B, C, A}, {A, B, C}, {A, C, B}, {C, A, B}};
        for (int i = 0; i < keys.length; i++) {
            // sortBy reads the "get_app_sort" preference on each call, so writing it first picks
            // the key.
            TestSupport.prefs().edit().putInt("get_app_sort", keys[i]).apply();
            adapter.sortBy(list);
            assertEquals("key " + i, Arrays.asList(orders[i]), packages(list));
        }
    }

    @Test
    public void ownPackageIsNeverUninstalledOrOpened() throws Exception {
        start();
        View own = row(activity.findViewById(R.id.rvUserApps), OWN);
        own.performClick();
        TestSupport.tapAction(MainActivity.appListAdapter.actionMode, R.id.action_delete);
        popup(own, R.id.action_delete);
        popup(own, R.id.action_open);
        own.findViewById(R.id.ivIcon).performClick();
        // Neither the uninstall request, the Open item nor the icon tap started any activity for
        // the own package.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The delete actions still set both reload flags even though nothing was started.
        assertTrue(MainActivity.reloadInstalledApps && MainActivity.reloadSystemApps);
    }

    @Test
    public void missingPackageShowsNoDetails() throws Exception {
        start();
        // A is removed after the lists loaded, so its row is still in the list.
        shadowOf(pm).deletePackage(A);
        shadowOf(pm).setApplicationIcon(A, null); // the shadow keeps icons of removed packages
        // Runs the adapter's update task again over the listed apps, now with A missing, and waits
        // for it.
        MainActivity.appListAdapter.new UpdateAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.waitForTasks();
        RecyclerView rv = activity.findViewById(R.id.rvUserApps);
        // A keeps its place in the list.
        assertEquals(Arrays.asList(C, B, A, OWN), shown(rv));
        View a = row(rv, A);
        // A package that can no longer be found shows no label, version, dates or mark.
        assertEquals(View.GONE, a.findViewById(R.id.tvName).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvVersion).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvInstalledUpdated).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvNew).getVisibility());
        // The icon falls back to the default drawable resource.
        assertEquals(R.drawable.ic_default_icon, shadowOf(((ImageView) a.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        // Index 2 is A, and a missing package gets a size of 0 bytes.
        assertEquals(0, MainActivity.appListAdapter.apps.get(2).sizeBytes);
    }

    // --- helpers ---

    private static void install(String pkg, String label, String version, int installedHoursAgo, int updatedHoursAgo,
                                int padKb, boolean system) throws Exception {
        // The APK is built once per package in its own temporary folder and kept in APKS for later
        // tests.
        if (!APKS.containsKey(pkg)) {
            APKS.put(pkg, TestSupport.apk(Files.createTempDirectory("app").toFile(), pkg + ".apk", pkg, 1, version, padKb));
        }
        // The times are milliseconds before now; the long literal keeps the product from
        // overflowing an int, since 720 hours is 2,592,000,000 ms, more than Integer.MAX_VALUE.
        TestSupport.install(pkg, label, 1, version, APKS.get(pkg), System.currentTimeMillis() - installedHoursAgo * 3600_000L,
                System.currentTimeMillis() - updatedHoursAgo * 3600_000L, system);
        // Each installed package gets a ColorDrawable icon, which the rows show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(2));
    }

    /**
     * The package names of the list, in its order.
     */
    private static List<String> packages(List<AppInfo> list) {
        List<String> out = new ArrayList<>();
        for (AppInfo info : list) out.add(info.packageName);
        return out;
    }

    /** The package names the list's rows show, top to bottom. */
    private static List<String> shown(RecyclerView rv) {
        // A 4000-pixel layout is tall enough for every row to be a child, so child order matches
        // list order; rows off screen would be missing.
        TestSupport.layout(rv, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), R.id.tvPackage));
        return out;
    }

    private static View row(RecyclerView rv, String pkg) {
        // When the package is not shown, indexOf gives -1 and getChildAt returns null.
        return rv.getChildAt(shown(rv).indexOf(pkg));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets the query without submitting it, so only the text-change filter runs.
     */
    private List<String> search(String query) throws Exception {
        activity.searchView.setQuery(query, false);
        // The filter finishes off the main thread, so the list before the query is kept and the
        // wait lasts until the adapter's list differs from it.
        List<String> before = packages(MainActivity.appListAdapter.apps);
        TestSupport.waitUntil(() -> !packages(MainActivity.appListAdapter.apps).equals(before));
        return shown(activity.findViewById(R.id.rvUserApps));
    }

    /** Taps the row's menu button, then the item of the popup menu it shows. */
    private static void popup(View row, int itemId) throws Exception {
        TestSupport.tapPopupItem(row.findViewById(R.id.popUpMenu), itemId);
    }

    private Intent nextStarted(String action) {
        // Takes the next Intent Robolectric recorded as started and checks its action before the
        // caller reads it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * The file paths the APK list holds after a refresh.
     */
    private static List<String> apkListPaths() {
        List<String> out = new ArrayList<>();
        for (ApkObject apk : MainActivity.apkListAdapter.items) out.add(apk.filePath);
        return out;
    }
}
