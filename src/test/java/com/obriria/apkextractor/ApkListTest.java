/*
 * Robolectric tests that build MainActivity on real files in the APK folder and drive its
 * ApkListAdapter the way a user would. setUp grants storage and clears the three static reload
 * flags, so each test starts from a fresh scan. start builds the activity and waits for its
 * background tasks before anything is checked. Helpers lay out the RecyclerView to reach a row,
 * tap rows, action items and row menu entries, and read the next started activity. Each test then
 * checks visible text, selection state, files on disk or started intents, and cleanUp leaves
 * teardown to TestSupport.
 */
package com.obriria.apkextractor;

import static com.obriria.apkextractor.TestSupport.apk;
import static com.obriria.apkextractor.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.explorer.ApkListAdapter;
import app.files2.FileUtils;
import app.util.AppInstallHelper;
import object.ApkObject;
import object.FileObject;
import service.APKInstallService;

/**
 * The APK files list of MainActivity on files made here: the scan, the details, the filter and
 * sort, the selection's action mode, and each action of the action mode and the row menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkListTest {

    private Application app;
    private File dir;
    private MainActivity activity;
    private ApkListAdapter adapter;

    @Before
    public void setUp() {
        // Runs first, before start or refresh launch any background work that waitForTasks later
        // waits on.
        TestSupport.countTasks();
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantStorage();
        // The folder comes from FileUtils, so the tests write into the same folder the app scans.
        dir = new File(FileUtils.getApkPathFolder());
        // These static flags outlive an activity, so a value left by an earlier test is cleared;
        // the install and row menu tests later assert that they turn true.
        MainActivity.reloadApkFiles = MainActivity.reloadInstalledApps = MainActivity.reloadSystemApps = false;
    }

    @After
    public void cleanUp() throws Exception {
        TestSupport.cleanUp();
    }

    // ---- helpers ----

    private static File text(File dir, String name) throws Exception {
        // Each file holds "content of " plus its name, for example "content of secret.txt", which
        // the extract test compares against.
        return TestSupport.write(new File(dir, name), "content of " + name);
    }

    private static File tmp() throws Exception {
        // A new temp folder per call keeps the sources of different archives apart, so two
        // "base.apk" files never overwrite each other.
        return Files.createTempDirectory("t").toFile();
    }

    private static void install(String pkg, int code, String version, String label) throws Exception {
        // The first timestamp, 1_000_000_000L, is what the details test expects as the formatted
        // install date.
        TestSupport.install(pkg, label, code, version, apk(tmp(), "base.apk", pkg, code, version),
                1_000_000_000L, 2_000_000_000L, false);
    }

    private void start() throws Exception {
        // setup takes the activity through create, start, resume and visible; the adapter is then
        // read from MainActivity's static field, and the wait lets the first scan finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = MainActivity.apkListAdapter;
        TestSupport.waitForTasks();
    }

    private void refresh() throws Exception {
        // The wait makes the assertions that follow see the finished rescan, not the old list.
        adapter.refreshData();
        TestSupport.waitForTasks();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Names keep the adapter's order, which the sort assertions rely on.
        for (ApkObject o : adapter.items) names.add(o.fileName);
        return names;
    }

    private ApkObject item(String fileName) {
        // Returns null when no item has that name, which the assertNull checks use.
        for (ApkObject o : adapter.items) if (o.fileName.equals(fileName)) return o;
        return null;
    }

    /** The row of the file as the RecyclerView shows it. */
    private ApkListAdapter.ApkViewHolder row(String fileName) {
        RecyclerView rv = activity.findViewById(R.id.rvApk);
        TestSupport.layout(rv, 5000);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // layout call comes first; for a missing item indexOf is -1.
        return (ApkListAdapter.ApkViewHolder) rv.findViewHolderForAdapterPosition(adapter.items.indexOf(item(fileName)));
    }

    private void tap(String fileName) {
        row(fileName).itemView.performClick();
    }

    private boolean actionShown(int id) {
        // This needs an open action mode; after an action ends it, the delete test shows
        // actionMode as null.
        return adapter.actionMode.getMenu().findItem(id).isVisible();
    }

    private void actionClick(int id) throws Exception {
        // Taps the entry through the action mode itself, the same path a user's tap takes.
        TestSupport.tapAction(adapter.actionMode, id);
    }

    /** Opens the row's menu and taps the entry, as the user would. */
    private void rowMenu(String fileName, int id) throws Exception {
        // Goes through the row's real popup menu, so the visibility rules of that menu apply.
        TestSupport.tapPopupItem(row(fileName).menuButton, id);
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    // ---- tests ----

    @Test
    public void scanListsApkXapkArchivesAndSubfolders() throws Exception {
        // The mix covers an APK, an XAPK and a zip holding only text, a plain text file, and an
        // APK inside the subfolder sub.
        apk(dir, "a.apk", "com.t.a", 1, "1.0");
        zip(new File(dir, "b.xapk"), null, apk(tmp(), "base.apk", "com.t.b", 1, "1.0"));
        zip(new File(dir, "c.zip"), null, text(tmp(), "readme.txt"));
        text(dir, "notes.txt");
        apk(new File(dir, "sub"), "d.apk", "com.t.d", 1, "1.0");
        start();
        // Five items: the folder sub, a.apk, b.xapk, c.zip and d.apk from inside sub, with the
        // folder first and notes.txt left out.
        assertEquals(5, adapter.getItemCount());
        assertEquals("sub", adapter.items.get(0).fileName);
        assertTrue(item("sub").isFolder);
        assertTrue(item("a.apk").isApk && item("d.apk").isApk);
        assertTrue(item("b.xapk").isXapk);
        assertTrue(item("c.zip").isZip);
        assertNull(item("notes.txt"));

        // With folders hidden, sub's own row goes, but d.apk found inside it stays.
        TestSupport.prefs().edit().putBoolean("get_show_folders", false).commit();
        refresh();
        assertNull(item("sub"));
        assertNotNull(item("d.apk"));

        // e.apk lies in a Download folder beside the APK folder and stays out until search_all_apk
        // is set; a.apk remaining shows that the wider scan still covers the APK folder.
        apk(new File(dir.getParentFile(), "Download"), "e.apk", "com.t.e", 1, "1.0");
        refresh();
        assertNull(item("e.apk"));
        TestSupport.prefs().edit().putBoolean("search_all_apk", true).commit();
        refresh();
        assertNotNull(item("e.apk"));
        assertNotNull(item("a.apk"));
    }

    /**
     * Three installed packages are set against APK files with the same, a higher and a lower
     * version code, plus one package that is not installed and folders holding two files and one.
     */
    @Test
    public void detailsShowInstallStateVersionsSizesAndFolderCounts() throws Exception {
        install("com.t.same", 3, "3.0", "Same App");
        install("com.t.up", 4, "4.0", "Up App");
        install("com.t.down", 2, "2.0", "Down App");
        apk(dir, "same.apk", "com.t.same", 3, "3.0");
        apk(dir, "up.apk", "com.t.up", 5, "5.0");
        apk(dir, "down.apk", "com.t.down", 1, "1.0");
        apk(dir, "none.apk", "com.t.none", 7, "7.0");
        File sub = new File(dir, "sub");
        text(sub, "1.txt");
        text(sub, "2.txt");
        text(new File(dir, "one"), "1.txt");
        start();

        ApkListAdapter.ApkViewHolder same = row("same.apk");
        assertEquals("Same App", same.name.getText().toString());
        assertEquals("com.t.same", same.packageName.getText().toString());
        // The version line is the size text from fileSizeToMb, a space, "Version " and the
        // versionName, for example "... Version 3.0".
        assertEquals(FileUtils.fileSizeToMb(new File(dir, "same.apk").length()) + " Version 3.0", same.version.getText().toString());
        // The install time given by install(), formatted with the default date format.
        String date = DateFormat.getDateInstance().format(new Date(1_000_000_000L));
        assertTrue(same.installedUpdatedText.getText().toString().startsWith("Installed: " + date));
        assertTrue(item("same.apk").installed);

        // The file with code 5 against installed code 4 shows "Installed - New version" in the
        // name row, and unlike same.apk its installed flag stays false.
        assertEquals("Installed - New version", row("up.apk").name.getText().toString());
        assertTrue(item("up.apk").isNewVersion && !item("up.apk").installed);
        assertEquals("Installed - Old version", row("down.apk").name.getText().toString());
        assertTrue(item("down.apk").isOldVersion);
        ApkListAdapter.ApkViewHolder none = row("none.apk");
        // A package that is not installed shows "Not installed" in red, while its package name is
        // still read from the APK.
        assertEquals("Not installed", none.name.getText().toString());
        assertEquals(app.getColor(R.color.red), none.name.getCurrentTextColor());
        assertEquals("com.t.none", none.packageName.getText().toString());

        // The count uses "elements" for 2 and "element" for 1.
        assertTrue(row("sub").version.getText().toString().endsWith(" / 2 elements"));
        assertTrue(row("one").version.getText().toString().endsWith(" / 1 element"));
    }

    private void search(String query, String... expected) throws Exception {
        // Passing submit as false only fires a text change. The filter publishes later, hence
        // waitUntil, and sets are compared because the filter's order is not checked.
        activity.searchView.setQuery(query, false);
        HashSet<String> want = new HashSet<>(Arrays.asList(expected));
        TestSupport.waitUntil(() -> want.equals(new HashSet<>(names())));
        assertEquals(want, new HashSet<>(names()));
    }

    /**
     * One installed APK, one other APK, a two-APK XAPK and an empty folder give four rows for the
     * search and sort checks.
     */
    @Test
    public void searchFiltersSixFieldsAndSortKeepsFoldersFirst() throws Exception {
        install("com.t.same", 3, "3.0", "Same App");
        apk(dir, "same.apk", "com.t.same", 3, "3.0");
        apk(dir, "other.apk", "com.t.other", 1, "9.9");
        zip(new File(dir, "pack.xapk"), null, apk(tmp(), "base.apk", "com.t.b", 1, "1.0"),
                apk(tmp(), "split.apk", "com.t.b", 1, "1.0"));
        new File(dir, "folder").mkdirs();
        start();
        // Each query hits one field: the label ignoring case, the file name in other case, the
        // package name, the version, the extension, and the shown size.
        search("same app", "same.apk");
        search("OTHER.A", "other.apk");
        search("com.t.other", "other.apk");
        search("9.9", "other.apk");
        search("xapk", "pack.xapk");
        // The size text is taken from the item, so the query matches whatever format the list
        // shows.
        search(item("pack.xapk").fileSize, "pack.xapk");
        // The empty query brings back all four rows, the folder included.
        search("", "same.apk", "other.apk", "pack.xapk", "folder");

        // Only the first two rows are checked under the not-installed sort: the folder, then
        // other.apk, whose package is not installed.
        TestSupport.prefs().edit().putInt("get_apk_sort", R.id.rbAppNotInstalled).commit();
        refresh();
        assertEquals(Arrays.asList("folder", "other.apk"), names().subList(0, 2));
        // Sorting by package gives com.t.b (pack.xapk, from its base.apk), then com.t.other, then
        // com.t.same, with the folder still first.
        TestSupport.prefs().edit().putInt("get_apk_sort", R.id.rbAppPackage).commit();
        refresh();
        assertEquals(Arrays.asList("folder", "pack.xapk", "other.apk", "same.apk"), names());
    }

    /** The visible action mode entries: Install, Zip, Unzip, Share, Delete. */
    private String shown() {
        // Appends one letter per visible entry in the fixed order of ids, for example "ZD" when
        // only Zip and Delete show.
        StringBuilder b = new StringBuilder();
        int[] ids = {R.id.action_install, R.id.action_zip, R.id.action_unzip, R.id.action_share, R.id.action_delete};
        for (int i = 0; i < ids.length; i++) if (actionShown(ids[i])) b.append("IZUSD".charAt(i));
        return b.toString();
    }

    /**
     * Two APKs and a folder check the selection count in the action mode title and the select-all
     * toggle.
     */
    @Test
    public void tapSelectsWithActionModeAndSelectAllToggles() throws Exception {
        apk(dir, "a.apk", "com.t.a", 1, "1.0");
        apk(dir, "b.apk", "com.t.b", 1, "1.0");
        new File(dir, "f").mkdirs();
        start();
        tap("a.apk");
        assertTrue(item("a.apk").selected);
        // The title reads selected/total, and the total of three counts the folder f.
        assertEquals("1/3", adapter.actionMode.getTitle().toString());
        assertEquals("IZUSD", shown());
        tap("a.apk");
        assertFalse(item("a.apk").selected);
        // Unselecting the last row hides every entry, while the action mode object stays.
        assertEquals("", shown());
        // With not every row selected, select all picks all three (3/3); a second tap clears them
        // (0/3).
        actionClick(R.id.action_select);
        assertEquals("3/3", adapter.actionMode.getTitle().toString());
        assertTrue(item("a.apk").selected && item("b.apk").selected && item("f").selected);
        actionClick(R.id.action_select);
        assertEquals("0/3", adapter.actionMode.getTitle().toString());
        assertFalse(item("a.apk").selected || item("b.apk").selected || item("f").selected);
    }

    /**
     * An installed APK, an uninstalled APK, a zip, an XAPK of text and a folder check which
     * entries show for each selection.
     */
    @Test
    public void actionModeEntriesFollowTheSelection() throws Exception {
        install("com.t.in", 1, "1.0", "In");
        apk(dir, "in.apk", "com.t.in", 1, "1.0");
        apk(dir, "out.apk", "com.t.out", 1, "1.0");
        zip(new File(dir, "c.zip"), null, text(tmp(), "r.txt"));
        zip(new File(dir, "p.xapk"), null, text(tmp(), "r.txt"));
        new File(dir, "f").mkdirs();
        start();
        // Each case pairs a comma list of rows with the expected letters. A folder alone allows
        // only Zip and Delete, a zip alone USD, an installed APK ZUSD, an uninstalled APK or XAPK
        // all five. Two rows drop Install, so c.zip with in.apk gives ZUSD, and a selection with f
        // gives ZD.
        String[][] cases = {{"f", "ZD"}, {"c.zip", "USD"}, {"in.apk", "ZUSD"}, {"out.apk", "IZUSD"}, {"p.xapk", "IZUSD"},
                {"c.zip,in.apk", "ZUSD"}, {"c.zip,out.apk", "ZUSD"}, {"c.zip,p.xapk", "ZUSD"}, {"f,out.apk", "ZD"}};
        for (String[] c : cases) {
            // Every row is tapped on, checked, then tapped off, so each case starts from an empty
            // selection; the assertion message is the case's row list.
            for (String f : c[0].split(",")) tap(f);
            assertEquals(c[0], c[1], shown());
            for (String f : c[0].split(",")) tap(f);
        }
        // Select all from the partial f and c.zip selection covers all five rows, which the test
        // expects to show ZUSD.
        tap("f");
        tap("c.zip");
        actionClick(R.id.action_select);
        assertEquals("ZUSD", shown());
    }

    /**
     * Deleting is checked from the action mode for two files, and from a row menu for a folder,
     * with both Cancel and Delete.
     */
    @Test
    public void deleteConfirmDialogDeletesAndListRefreshes() throws Exception {
        File a = apk(dir, "a.apk", "com.t.a", 1, "1.0");
        File b = apk(dir, "b.apk", "com.t.b", 1, "1.0");
        File f = new File(dir, "f");
        text(f, "in.txt");
        start();
        tap("a.apk");
        tap("b.apk");
        actionClick(R.id.action_delete);
        // btnDelete of the confirm dialog deletes both selected files, and the wait lets the
        // delete and the refresh finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        TestSupport.waitForTasks();
        assertFalse(a.exists() || b.exists());
        assertEquals(Arrays.asList("f"), names());
        // Finishing the action also ends the action mode.
        assertNull(adapter.actionMode);

        // The row menu deletes a single row through the same dialog: Cancel keeps the folder, then
        // Delete removes it together with the file inside.
        rowMenu("f", R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        TestSupport.waitForTasks();
        assertTrue(f.exists());
        rowMenu("f", R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        TestSupport.waitForTasks();
        assertFalse(f.exists());
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * Sharing is checked for two selected APKs from the action mode and for one zip from its row
     * menu.
     */
    @Test
    public void shareSelectedOrOneFileThroughChooser() throws Exception {
        apk(dir, "a.apk", "com.t.a", 1, "1.0");
        apk(dir, "b.apk", "com.t.b", 1, "1.0");
        zip(new File(dir, "c.zip"), null, text(tmp(), "r.txt"));
        start();
        tap("a.apk");
        tap("b.apk");
        actionClick(R.id.action_share);
        // sharedUris reads the file URIs out of the chooser intent, so two selected APKs give two
        // URIs.
        List<Uri> uris = TestSupport.sharedUris(nextStarted());
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith(".apk") && uris.get(1).getPath().endsWith(".apk"));
        // The row menu shares just its own file, even though a.apk and b.apk are still selected.
        rowMenu("c.zip", R.id.action_share);
        uris = TestSupport.sharedUris(nextStarted());
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/c.zip"));
    }

    private void assertInstallIntent(String path) {
        // An APK install is a VIEW intent with the APK MIME type and the file's URI; on failure
        // the assertion message shows the actual path.
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppInstallHelper.APK_MIME_TYPE, intent.getType());
        assertTrue(intent.getData().getPath(), intent.getData().getPath().endsWith(path));
    }

    /**
     * A single APK installs from the action mode and from its row menu.
     */
    @Test
    public void installApkFromActionModeAndRowMenu() throws Exception {
        apk(dir, "a.apk", "com.t.a", 1, "1.0");
        apk(dir, "b.apk", "com.t.b", 1, "1.0");
        start();
        tap("a.apk");
        actionClick(R.id.action_install);
        assertInstallIntent("/a.apk");
        // Only one activity starts per install.
        assertNull(nextStarted());
        // The install sets all three reload flags that setUp cleared.
        assertTrue(MainActivity.reloadApkFiles && MainActivity.reloadInstalledApps && MainActivity.reloadSystemApps);
        rowMenu("b.apk", R.id.action_install);
        assertInstallIntent("/b.apk");
    }

    /** An XAPK of the given APKs (package com.t.x), with an Android/obb folder when obb is set. */
    private File xapk(String name, boolean obb, String... apks) throws Exception {
        // All APKs go into one temp folder under their own names, each built for com.t.x. With obb
        // set, the Android folder holding Android/obb/com.t.x/main.obb is added as one more entry.
        File src = tmp();
        List<File> entries = new ArrayList<>();
        for (String a : apks) entries.add(apk(src, a, "com.t.x", 1, "1.0"));
        if (obb) {
            text(new File(src, "Android/obb/com.t.x"), "main.obb");
            entries.add(new File(src, "Android"));
        }
        return zip(new File(dir, name), null, entries.toArray(new File[0]));
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /**
     * An XAPK with one APK and an Android folder must move that folder into storage before
     * installing.
     */
    @Test
    public void xapkWithOneApkAndAndroidFolderMovesTheFolderThenInstalls() throws Exception {
        File storage = dir.getParentFile();
        // The storage Android folder exists beforehand as the target of the obb move.
        new File(storage, "Android").mkdirs();
        xapk("one.xapk", true, "base.apk");
        start();
        rowMenu("one.xapk", R.id.action_install);
        // The obb ends up under storage's Android folder and not in the extracted "one" folder,
        // and the single APK installs through a VIEW intent with no installer session.
        assertTrue(new File(storage, "Android/obb/com.t.x/main.obb").exists());
        assertFalse(new File(dir, "one/Android").exists());
        assertInstallIntent("/one/base.apk");
        assertTrue(installer().getAllSessions().isEmpty());
    }

    /**
     * With two APKs the install goes through one PackageInstaller session, whose status is sent to
     * a started service instead of a VIEW intent.
     */
    @Test
    public void xapkWithSeveralApksAndAndroidFolderMovesThenInstallsInOneSession() throws Exception {
        File storage = dir.getParentFile();
        new File(storage, "Android").mkdirs();
        xapk("split.xapk", true, "base.apk", "config.apk");
        start();
        rowMenu("split.xapk", R.id.action_install);
        assertTrue(new File(storage, "Android/obb/com.t.x/main.obb").exists());
        assertEquals(1, installer().getAllSessions().size());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * One APK with no Android folder counts as a failure: a toast, no session and no activity
     * started.
     */
    @Test
    public void xapkWithOneApkAndNoAndroidFolderShowsFailure() throws Exception {
        xapk("bad.xapk", false, "base.apk");
        start();
        rowMenu("bad.xapk", R.id.action_install);
        assertEquals(app.getString(R.string.xapk_install_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(installer().getAllSessions().isEmpty());
        assertNull(nextStarted());
    }

    /** Starts APKInstallService with the commit's status intent, as the installer delivers it. */
    private APKInstallService deliver(Intent status, int code, Intent extra) {
        // Copies the status intent and adds EXTRA_STATUS, plus EXTRA_INTENT when given, then runs
        // the service's onStartCommand once.
        Intent intent = new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, code);
        if (extra != null) intent.putExtra(Intent.EXTRA_INTENT, extra);
        return Robolectric.buildService(APKInstallService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * A two-APK XAPK installed from the action mode is followed through each status the service
     * can receive.
     */
    @Test
    public void xapkWithSeveralApksInstallsInOneSessionWhoseResultReachesTheService() throws Exception {
        xapk("split.xapk", false, "base.apk", "config.apk");
        start();
        tap("split.xapk");
        actionClick(R.id.action_install);
        assertEquals(1, installer().getAllSessions().size());
        // Only the service intent starts; no activity is started.
        assertNull(nextStarted());
        Intent status = shadowOf(app).getNextStartedService();
        assertEquals(APKInstallService.class.getName(), status.getComponent().getClassName());

        // The extracted split folder shows only after the success status, once the list has
        // reloaded.
        assertNull(item("split"));
        deliver(status, PackageInstaller.STATUS_SUCCESS, null);
        TestSupport.waitForTasks();
        assertNotNull(item("split"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // For PENDING_USER_ACTION the service starts the confirm intent it was given, with
        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a service requires.
        APKInstallService service = deliver(status, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A failure status shows the same toast as a failed XAPK install.
        deliver(status, PackageInstaller.STATUS_FAILURE, null);
        assertEquals(app.getString(R.string.xapk_install_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Extraction is checked for a plain zip from its row menu and for a password zip from the
     * action mode and from its row menu.
     */
    @Test
    public void extractArchiveIntoPathFolderAskingPasswordWhenEncrypted() throws Exception {
        zip(new File(dir, "plain.zip"), null, text(tmp(), "readme.txt"));
        zip(new File(dir, "secret.zip"), "pw", text(tmp(), "secret.txt"));
        start();
        // A plain zip extracts into a folder named after it, plain/readme.txt, which then shows in
        // the list.
        rowMenu("plain.zip", R.id.action_extract);
        assertTrue(new File(dir, "plain/readme.txt").exists());
        assertNotNull(item("plain"));

        tap("secret.zip");
        actionClick(R.id.action_unzip);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with no password typed extracts nothing, so no secret folder appears.
        dialog.findViewById(R.id.btnOk).performClick();
        TestSupport.waitForTasks();
        assertFalse(new File(dir, "secret").exists());

        rowMenu("secret.zip", R.id.action_extract);
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etZipPassword)).setText("pw");
        // With the right password the extracted file holds exactly what text() wrote.
        dialog.findViewById(R.id.btnOk).performClick();
        TestSupport.waitForTasks();
        assertEquals("content of secret.txt", new String(Files.readAllBytes(new File(dir, "secret/secret.txt").toPath())));
    }

    /** The "file_objects" extra of the started ZipFileActivity, read back from a Parcel. */
    private List<String> zipped() {
        // Only file names are returned, after the ApkObject list has gone through its Parcel code.
        Intent intent = nextStarted();
        assertEquals(ZipFileActivity.class.getName(), intent.getComponent().getClassName());
        List<String> paths = new ArrayList<>();
        for (ApkObject o : TestSupport.parcelled(intent).<ApkObject>getParcelableArrayListExtra("file_objects")) paths.add(o.fileName);
        return paths;
    }

    /**
     * Zipping is checked for two selected APKs and for one APK from its row menu.
     */
    @Test
    public void zipSelectedOrOneFileInZipFileActivity() throws Exception {
        apk(dir, "a.apk", "com.t.a", 1, "1.0");
        apk(dir, "b.apk", "com.t.b", 1, "1.0");
        start();
        tap("a.apk");
        tap("b.apk");
        actionClick(R.id.action_zip);
        // Compared as sets, so the order of the selection passed on is not checked.
        assertEquals(new HashSet<>(Arrays.asList("a.apk", "b.apk")), new HashSet<>(zipped()));
        // The row menu passes only its own file, even though a.apk and b.apk are still selected.
        rowMenu("b.apk", R.id.action_zip);
        assertEquals(Arrays.asList("b.apk"), zipped());
    }

    /** What the last action started: a screen of this app with its file, or another app's intent. */
    private String opened() {
        // Returns "nothing", or "action data" for another app's intent (the package when there is
        // no data), or "short class name path" for this app's screens. The path comes from
        // file_object or the saved file_explorer_path, with the APK folder shown as "~": the
        // location entry of same.apk gives ".FileExplorerActivity ~".
        Intent intent = nextStarted();
        if (intent == null) return "nothing";
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent().getPackageName());
        }
        Object extra = intent.getParcelableExtra("file_object");
        String path = extra instanceof ApkObject ? ((ApkObject) extra).filePath : extra instanceof FileObject ? ((FileObject) extra).path
                : TestSupport.prefs().getString("file_explorer_path", "");
        return intent.getComponent().getShortClassName() + " " + path.replace(dir.getPath(), "~");
    }

    /**
     * Installed, newer, uninstalled, zip, XAPK and folder rows check where each row menu entry and
     * each row icon leads, and what extract writes.
     */
    @Test
    public void rowMenusAndIconsOpenTheirScreensAndApps() throws Exception {
        install("com.t.same", 3, "3.0", "Same App");
        TestSupport.addLauncher("com.t.same");
        apk(dir, "same.apk", "com.t.same", 3, "3.0");
        install("com.t.up", 1, "1.0", "Up");
        apk(dir, "up.apk", "com.t.up", 2, "2.0");
        apk(dir, "none.apk", "com.t.none", 1, "1.0");
        zip(new File(dir, "c.zip"), null, text(tmp(), "r.txt"));
        xapk("p.xapk", false, "base.apk");
        new File(dir, "f").mkdirs();
        start();
        // Each case is a row, a menu entry and what opened() must report.
        Object[][] cases = {
                {"f", R.id.action_file_info, ".FileInfoActivity ~/f"}, {"f", R.id.action_open, ".FileExplorerActivity ~/f"},
                {"same.apk", R.id.action_uninstall, "android.intent.action.DELETE package:com.t.same"},
                {"same.apk", R.id.action_file_info, ".FileInfoActivity ~/same.apk"},
                {"same.apk", R.id.action_location, ".FileExplorerActivity ~"},
                {"same.apk", R.id.action_open, "android.intent.action.MAIN com.t.same"},
                {"same.apk", R.id.action_play_store, "android.intent.action.VIEW market://details?id=com.t.same"},
                {"same.apk", R.id.action_show_content, ".UnzipActivity ~/same.apk"},
                {"up.apk", R.id.action_uninstall, "android.intent.action.DELETE package:com.t.up"},
                {"none.apk", R.id.action_file_info, ".FileInfoActivity ~/none.apk"},
                {"none.apk", R.id.action_location, ".FileExplorerActivity ~"},
                {"none.apk", R.id.action_play_store, "android.intent.action.VIEW market://details?id=com.t.none"},
                {"none.apk", R.id.action_show_content, ".UnzipActivity ~/none.apk"},
                {"c.zip", R.id.action_file_info, ".FileInfoActivity ~/c.zip"}, {"c.zip", R.id.action_location, ".FileExplorerActivity ~"},
                {"c.zip", R.id.action_show_content, ".UnzipActivity ~/c.zip"},
                {"p.xapk", R.id.action_file_info, ".FileInfoActivity ~/p.xapk"}, {"p.xapk", R.id.action_location, ".FileExplorerActivity ~"},
                {"p.xapk", R.id.action_show_content, ".UnzipActivity ~/p.xapk"}};
        for (Object[] c : cases) {
            // Clearing file_explorer_path first means a path read from it can only have been saved
            // by this entry.
            TestSupport.prefs().edit().remove("file_explorer_path").commit();
            rowMenu((String) c[0], (Integer) c[1]);
            assertEquals(c[0] + " " + c[1], c[2], opened());
        }
        // After these entries all three reload flags are set.
        assertTrue(MainActivity.reloadApkFiles && MainActivity.reloadInstalledApps && MainActivity.reloadSystemApps);

        // Icon taps: the folder opens the explorer, an installed app launches, and an uninstalled
        // APK shows its content.
        row("f").icon.performClick();
        assertEquals(".FileExplorerActivity ~/f", opened());
        row("same.apk").icon.performClick();
        assertEquals("android.intent.action.MAIN com.t.same", opened());
        row("none.apk").icon.performClick();
        assertEquals(".UnzipActivity ~/none.apk", opened());

        // Extract unpacks an APK like a zip into a folder named after the file, giving
        // AndroidManifest.xml; for the XAPK its inner base.apk appears.
        rowMenu("same.apk", R.id.action_extract);
        rowMenu("none.apk", R.id.action_extract);
        rowMenu("p.xapk", R.id.action_extract);
        assertTrue(new File(dir, "same/AndroidManifest.xml").exists() && new File(dir, "none/AndroidManifest.xml").exists());
        assertTrue(new File(dir, "p/base.apk").exists());
    }
}
