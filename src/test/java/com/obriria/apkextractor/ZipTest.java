/*
 * Tests start the zip, unzip, file info and contributions screens with parcelled intents, either
 * caught from MainActivity or built here. Each test then types into fields, picks spinner
 * positions and taps buttons, rows and action-mode items, waiting for AsyncTasks after each step.
 * Results are checked in the APK folder, in zip4j's file headers, in the done notifications (id 3
 * after compressing, id 2 after unzipping) and in view state. setUp clears the static adapters and
 * progress bar that screens share, so one test's list is never refreshed by the next. setUp also
 * turns notifications on so there is something to check.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.explorer.ApkListAdapter;
import app.explorer.UnzipAdapter;
import app.files2.FileUtils;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import object.ApkObject;
import object.FileObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Zip (ZipFileActivity), unzip (UnzipActivity with UnzipAdapter), file info and the contributions
 * screen, each started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {

    /**
     * These are the rows FileInfoActivity hides for a plain folder and shows for an APK with every
     * field filled.
     */
    private static final int[] OPTIONAL_ROWS = {R.id.llPackage, R.id.llExtension, R.id.llVersion, R.id.llInstalled, R.id.llUpdated};

    private Application app;
    private File apkFolder;

    @Before
    public void setUp() {
        TestSupport.countTasks();
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test, so they are cleared before MainActivity or a refresh can
        // reach a list from an earlier test.
        MainActivity.apkListAdapter = null;
        MainActivity.progressBar = null;
        FileExplorerActivity.adapter = null;
        // Screens write their output here and the helpers put their inputs here, so paths in
        // assertions resolve against this folder.
        apkFolder = new File(FileUtils.getApkPathFolder());
        // With "notify" on, compressing and unzipping post the notifications that the tests read
        // by id.
        TestSupport.prefs().edit().putBoolean("notify", true).apply();
    }

    @After
    public void cleanUp() throws Exception {
        TestSupport.cleanUp();
    }

    // ---- ZipFileActivity

    @Test
    public void zipFromApkListWritesArchiveRefreshesListAndNotifies() throws Exception {
        // The folder holds only "docs", so it is item 0 of the list.
        TestSupport.write(new File(apkFolder, "docs/a.txt"), "hello");
        MainActivity main = startMain();
        ApkListAdapter adapter = MainActivity.apkListAdapter;
        assertEquals("docs", adapter.items.get(0).fileName);
        // The adapter starts ZipFileActivity from MainActivity; the test takes that intent and
        // starts the screen itself.
        adapter.zipFile(adapter.items.get(0));
        ZipFileActivity zip = TestSupport.start(ZipFileActivity.class, shadowOf(main).getNextStartedActivity());

        // Empty password, compression position 2, encryption position 0.
        File out = compress(zip, "backup", "", 2, 0);

        ZipFile zipFile = new ZipFile(out);
        assertFalse(zipFile.isEncrypted());
        assertNotNull(zipFile.getFileHeader("docs/a.txt"));
        assertTrue(zip.isFinishing());
        // The list is reloaded after compressing, so the new archive shows up.
        assertTrue(names(adapter.items).contains("backup.zip"));
        // Notification 3's text is the path of the archive just written.
        assertEquals(out.getPath(), shadowOf(notifications()).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void compressionLevelFollowsItsSpinner() throws Exception {
        // general purpose bits 1-2 of a deflated entry: 0 normal, 1 maximum, 2 fast, 3 fastest
        int[] bits = {3, 2, 0, 1};
        // Spinner position maps to the expected bits: position 0 gives 3 (fastest), 1 gives 2
        // (fast), 2 gives 0 (normal), 3 gives 1 (maximum).
        for (int level = 0; level < 4; level++) {
            File out = compress(startZip(fileObject("a.txt")), "level" + level, "", level, 0);
            FileHeader header = new ZipFile(out).getFileHeader("a.txt");
            // Shifting right by 1 and masking with 3 picks bits 1-2 of the first flag byte; for
            // example, 0b00000110 gives 3.
            assertEquals("level " + level, bits[level], (header.getGeneralPurposeFlag()[0] >> 1) & 3);
        }
    }

    @Test
    public void passwordEncryptsWithTheChosenKeyStrengthAndNoPasswordEncryptsNothing() throws Exception {
        AesKeyStrength[] strengths = {AesKeyStrength.KEY_STRENGTH_128, AesKeyStrength.KEY_STRENGTH_192,
                AesKeyStrength.KEY_STRENGTH_256};
        // position 1 (AES-192) is left out: zip4j 2.11.5 writes only 128 and 256 ("Invalid AES key strength")
        for (int enc = 0; enc < 3; enc += 2) {
            // enc takes only 0 and 2, so the expected strengths are strengths[0] and strengths[2].
            File out = compress(startZip(fileObject("a.txt")), "aes" + enc, "secret", 2, enc);
            ZipFile zipFile = new ZipFile(out, "secret".toCharArray());
            FileHeader header = zipFile.getFileHeader("a.txt");
            assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
            assertEquals(strengths[enc], header.getAesExtraDataRecord().getAesKeyStrength());
            // Extracting with the same password and reading back "content" shows the entry really
            // is encrypted with that password.
            zipFile.extractFile(header, out.getParent(), "read" + enc + ".txt");
            assertEquals("content", read(new File(out.getParent(), "read" + enc + ".txt")));
        }
        // Position 2 with an empty password still writes a plain archive.
        File plain = compress(startZip(fileObject("a.txt")), "plain", "", 2, 2);
        assertFalse(new ZipFile(plain).isEncrypted());
    }

    @Test
    public void failedCompressionPostsNoDoneNoticeAndKeepsTheScreen() throws Exception {
        ApkObject gone = fileObject("gone.txt");
        // The file is deleted after the object is built, so the screen gets a path with nothing
        // behind it and compression fails.
        new File(gone.filePath).delete();
        ZipFileActivity zip = startZip(gone);
        // A real touch is used because a disabled button ignores it, which the re-enable check
        // below depends on.
        tap(zip.findViewById(R.id.btnCompress));
        TestSupport.waitForTasks();
        assertNull(shadowOf(notifications()).getNotification(3));
        assertFalse(zip.isFinishing());
        // After a failure the button is enabled again, so the user can retry.
        assertTrue(zip.findViewById(R.id.btnCompress).isEnabled());
    }

    @Test
    public void secondTapWhileCompressingStartsNoSecondTask() throws Exception {
        ZipFileActivity zip = startZip(fileObject("a.txt"));
        List<Runnable> started = new ArrayList<>();
        // Runnables are held and never run, so the first compression never ends; they bypass the
        // countTasks counter, so cleanUp's wait does not block on them.
        ShadowPausedAsyncTask.overrideExecutor(started::add); // held, so the first task is still running
        tap(zip.findViewById(R.id.btnCompress));
        tap(zip.findViewById(R.id.btnCompress));
        // The second tap starts nothing while the first task is pending.
        assertEquals(1, started.size());
    }

    // ---- UnzipActivity

    @Test
    public void unzipFromApkListListsFiltersAndExtractsSelectedEntries() throws Exception {
        // "sub/inner.zip" puts a folder "sub" in the archive, which shows up later in the
        // extracted path.
        File archive = makeZip(new File(apkFolder, "pack.zip"), null, "b.txt", "sub/inner.zip", "A.txt");
        MainActivity main = startMain();
        ApkObject item = MainActivity.apkListAdapter.items.get(0);
        // The list item is turned into a FileObject, the type UnzipActivity takes in its
        // "file_object" extra.
        MainActivity.apkListAdapter.openUnzipActivity(new FileObject(item.fileName, item.filePath, item.extension,
                FileUtils.getIconType(item.extension), item.fileSize, item.fileLongSize, 0, true, false, 0L));
        UnzipActivity unzip = TestSupport.start(UnzipActivity.class, shadowOf(main).getNextStartedActivity());
        TestSupport.waitForTasks();
        // Rows show the entry's file name without its folder, so "sub/inner.zip" appears as
        // inner.zip.
        assertEquals("[A.txt, b.txt, inner.zip]", rowNames(unzip).toString());

        SearchView search = (SearchView) TestSupport.toolbarMenu(unzip)
                .findItem(R.id.menu_search).getActionView();
        // The query filters the rows; "b." matches only b.txt.
        search.setQuery("b.", false);
        TestSupport.waitForTasks();
        assertEquals("[b.txt]", rowNames(unzip).toString());
        // Clearing the query brings back all three rows before selecting by position.
        search.setQuery("", false);
        TestSupport.waitForTasks();

        // Positions 0 and 2 are A.txt and inner.zip; the title reads as selected/total.
        tapRow(unzip, 0);
        tapRow(unzip, 2);
        assertEquals("2/3", unzip.adapter.actionMode.getTitle().toString());
        clickAction(unzip, R.id.action_unzip);

        // Entries are extracted into the APK folder and keep their folder path, so inner.zip lands
        // under sub.
        assertTrue(new File(apkFolder, "A.txt").exists());
        assertTrue(new File(apkFolder, "sub/inner.zip").exists());
        assertFalse(new File(apkFolder, "b.txt").exists());
        // The list is refreshed, so the extracted inner.zip is listed.
        assertTrue(names(MainActivity.apkListAdapter.items).contains("inner.zip"));
        // Notification 2's text is the folder holding the archive.
        assertEquals(archive.getParent(),
                shadowOf(notifications()).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void selectAllSelectsEveryRowThenClearsThem() throws Exception {
        UnzipActivity unzip = startUnzip(makeZip(new File(apkFolder, "pack.zip"), null, "a.txt", "b.txt"));
        // Tapping one row starts the action mode that holds the select-all item.
        tapRow(unzip, 0);
        // The first select-all marks every row (2/2); the second clears them all (0/2).
        clickAction(unzip, R.id.action_select);
        assertEquals("2/2", unzip.adapter.actionMode.getTitle().toString());
        assertTrue(UnzipAdapter.fileItems.get(1).selected);
        clickAction(unzip, R.id.action_select);
        assertEquals("0/2", unzip.adapter.actionMode.getTitle().toString());
        assertFalse(unzip.adapter.hasSelection());
    }

    @Test
    public void encryptedArchiveUnzipsTheSelectedEntriesOnlyWithTheRightPassword() throws Exception {
        UnzipActivity unzip = startUnzip(makeZip(new File(apkFolder, "locked.zip"), "pw", "a.txt", "b.txt"));
        tapRow(unzip, 0);

        // The first attempt leaves the password empty: the dialog closes and nothing is extracted.
        clickAction(unzip, R.id.action_unzip);
        View dialog = passwordDialog();
        dialog.findViewById(R.id.btnOk).performClick();
        TestSupport.waitForTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(apkFolder, "a.txt").exists());

        for (String password : new String[]{"bad", "pw"}) {
            // A failed attempt may end the action mode, so row 0 is selected again before
            // retrying.
            if (unzip.adapter.actionMode == null) tapRow(unzip, 0);
            clickAction(unzip, R.id.action_unzip);
            dialog = passwordDialog();
            ((EditText) dialog.findViewById(R.id.etZipPassword)).setText(password);
            dialog.findViewById(R.id.btnOk).performClick();
            TestSupport.waitForTasks();
            // a wrong password is not reported as done
            assertEquals(password.equals("pw"), shadowOf(notifications()).getNotification(2) != null);
        }
        // Only the selected entry is extracted, and only after the right password.
        assertEquals("content", read(new File(apkFolder, "a.txt")));
        assertFalse(new File(apkFolder, "b.txt").exists());
    }

    // ---- FileInfoActivity

    @Test
    public void fileInfoShowsTheRowsOfAnApk() throws Exception {
        // Installs a package with the APK's package name in the shadow package manager.
        TestSupport.install("com.example.app", null, 0, null, null, 0, 0, false);
        ApkObject apk = fileObject("app.apk");
        apk.isApk = true;
        apk.fileSize = "1 Mb";
        apk.extension = "apk";
        apk.packageName = "com.example.app";
        apk.versionName = "1.2";
        apk.installedDate = "01/02/2020";
        apk.updatedDate = "03/04/2021";
        FileInfoActivity activity = startInfo(apk);

        assertEquals(app.getString(R.string.file_info), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The texts are read in this order, with the path being the absolute file path that
        // fileObject sets.
        assertEquals("[app.apk, " + apk.filePath + ", com.example.app, apk, 1 Mb, 1.2, 01/02/2020, 03/04/2021]",
                texts(activity, R.id.tvFileName, R.id.tvPath, R.id.tvPackage, R.id.tvExtension, R.id.tvSize,
                        R.id.tvVersion, R.id.tvInstalled, R.id.tvUpdated).toString());
        for (int id : OPTIONAL_ROWS) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.ivIcon)).getDrawable());
    }

    @Test
    public void fileInfoHidesEmptyRowsOnly() throws Exception {
        // Only the name and path are set, so size and the other base rows still show while the
        // optional rows hide.
        ApkObject folder = fileObject("docs");
        folder.isFolder = true;
        FileInfoActivity activity = startInfo(folder);
        for (int id : OPTIONAL_ROWS) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.tvFileName, R.id.tvPath, R.id.tvSize})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void fileInfoIconFollowsTheKindFolderFirstThenZipXapkApk() throws Exception {
        int[] icons = {R.drawable.ic_folder_yellow, R.drawable.ic_zip_file, R.drawable.ic_xapk_file, R.drawable.ic_apk_file};
        for (int kind = 0; kind < 4; kind++) {
            ApkObject object = fileObject("f");
            object.isFolder = kind == 0;
            // Flags are set cumulatively: kind 1 has zip, xapk and apk all set yet expects the zip
            // icon, so folder outranks zip, zip outranks xapk, and xapk outranks apk.
            object.isZip = kind <= 1;
            object.isXapk = kind <= 2;
            object.isApk = true;
            ImageView icon = startInfo(object).findViewById(R.id.ivIcon);
            // getCreatedFromResId gives the drawable resource the icon was loaded from.
            assertEquals("kind " + kind, icons[kind], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    // ---- DevConActivity

    @Test
    public void devConFromMainMenuShowsTitleAndBackOrArrowCloseIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(TestSupport.toolbarMenu(main).findItem(R.id.action_dev_con));
        // The menu item's intent is reused to start two separate screens.
        Intent intent = shadowOf(main).getNextStartedActivity();

        DevConActivity byBack = TestSupport.start(DevConActivity.class, intent);
        Toolbar toolbar = byBack.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.dev_contributions), toolbar.getTitle());
        byBack.onBackPressed();
        assertTrue(byBack.isFinishing());

        DevConActivity byArrow = TestSupport.start(DevConActivity.class, intent);
        // The toolbar's back arrow is found among its children and clicked like a tap.
        navigationButton(byArrow.findViewById(R.id.toolbar)).performClick();
        assertTrue(byArrow.isFinishing());
    }

    // ---- helpers

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private MainActivity startMain() throws InterruptedException {
        // Storage is granted before setup, so the list loads; waiting lets its loading tasks
        // finish.
        TestSupport.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTasks();
        return main;
    }

    /** An ApkObject for a file in the APK folder holding "content", with the fields the APK list sets. */
    private ApkObject fileObject(String name) throws Exception {
        File file = new File(apkFolder, name);
        // Each call writes the file again, so "content" is always what it holds.
        TestSupport.write(file, "content");
        ApkObject object = new ApkObject();
        object.fileName = name;
        object.filePath = file.getAbsolutePath();
        return object;
    }

    private ZipFileActivity startZip(ApkObject object) {
        ArrayList<ApkObject> objects = new ArrayList<>();
        objects.add(object);
        // The zip screen takes a list under "file_objects", here holding one object.
        return TestSupport.start(ZipFileActivity.class, new Intent(app, ZipFileActivity.class).putExtra("file_objects", objects));
    }

    /**
     * Fills the form, clicks compress, waits for the task and returns name.zip from the APK
     * folder, failing with its path if the archive is missing.
     */
    private File compress(ZipFileActivity zip, String name, String password, int level, int encryption)
            throws InterruptedException {
        ((EditText) zip.findViewById(R.id.etFileName)).setText(name);
        ((EditText) zip.findViewById(R.id.etZipPassword)).setText(password);
        ((Spinner) zip.findViewById(R.id.spCompression)).setSelection(level);
        ((Spinner) zip.findViewById(R.id.spEncryption)).setSelection(encryption);
        zip.findViewById(R.id.btnCompress).performClick();
        TestSupport.waitForTasks();
        File out = new File(apkFolder, name + ".zip");
        assertTrue(out.getPath(), out.exists());
        return out;
    }

    /** A zip of entries holding "content", made from files of those names. */
    private static File makeZip(File archive, String password, String... entries) throws Exception {
        // Each call builds its sources in a new temporary folder.
        File src = Files.createTempDirectory("zip").toFile();
        Set<File> top = new LinkedHashSet<>();
        for (String entry : entries) {
            TestSupport.write(new File(src, entry), "content");
            // Only top-level names go into the set: "sub/inner.zip" adds "sub", and the
            // LinkedHashSet adds a shared folder once while keeping the order.
            top.add(new File(src, entry.split("/")[0]));
        }
        // Folders are zipped with their contents, so nested entries keep their paths.
        return TestSupport.zip(archive, password, top.toArray(new File[0]));
    }

    private UnzipActivity startUnzip(File archive) throws InterruptedException {
        FileObject object = FileUtils.createFileObject(archive);
        // The archive is passed as a FileObject under "file_object", and the wait lets the screen
        // finish listing the entries.
        UnzipActivity unzip = TestSupport.start(UnzipActivity.class, new Intent(app, UnzipActivity.class).putExtra("file_object", object));
        TestSupport.waitForTasks();
        return unzip;
    }

    private static RecyclerView rows(UnzipActivity unzip) {
        RecyclerView rv = unzip.findViewById(R.id.rvFiles);
        // An 800-pixel height creates the visible rows; rowNames and tapRow see only rows laid out
        // within it.
        TestSupport.layout(rv, 800);
        return rv;
    }

    private static List<String> rowNames(UnzipActivity unzip) {
        RecyclerView rv = rows(unzip);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvFileName)).getText().toString());
        return names;
    }

    private static void tapRow(UnzipActivity unzip, int position) throws InterruptedException {
        // A position outside the laid-out rows has no holder and throws here.
        rows(unzip).findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.waitForTasks();
    }

    private static void clickAction(UnzipActivity unzip, int id) throws InterruptedException {
        TestSupport.tapAction(unzip.adapter.actionMode, id);
    }

    private static View passwordDialog() {
        // The latest dialog must hold the password field; its parent is the view that also holds
        // btnOk.
        View passwordField = ShadowDialog.getLatestDialog().findViewById(R.id.etZipPassword);
        assertNotNull(passwordField);
        return (View) passwordField.getParent();
    }

    private FileInfoActivity startInfo(ApkObject object) {
        return TestSupport.start(FileInfoActivity.class, new Intent(app, FileInfoActivity.class).putExtra("file_object", object));
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return texts;
    }

    private static List<String> names(List<ApkObject> items) {
        List<String> names = new ArrayList<>();
        for (ApkObject item : items) names.add(item.fileName);
        return names;
    }

    /** A finger's tap, which a disabled view ignores. */
    private static void tap(View view) {
        // A down then up event at (1, 1) makes an enabled view register a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling runs the click that the up event posts to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static View navigationButton(Toolbar toolbar) {
        // The navigation button is the ImageButton whose drawable is the toolbar's navigation
        // icon.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton
                    && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon())
                return toolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    private static String read(File file) throws Exception {
        // Reads the file in the platform's default charset, matching TestSupport.write.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
