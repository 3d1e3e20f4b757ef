/*
 * Builds the older screens through Robolectric over a simulated external storage. The APK list
 * reads an Apks folder made by the test, the settings screen is driven through its preference rows
 * and the dialogs they open, and the folder browser reads a small tree of folders. Each test
 * creates its files and preferences before it starts the activity, because the screens read them
 * on start. The helpers lay the window out so that rows exist before they are tapped or read. They
 * reach private state, the action mode and the swipe listener, by reflection.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.files.AppPreferences;
import app.files2.FileUtils;
import app.util.AppInstallHelper;
import dialogs.AlertDialogPremium;

/**
 * The three older screens, each started as Android starts it: ApkExtractedActivity,
 * InformationActivity and ApkFolderActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Root of the simulated external storage; every file and folder the tests make lives under it.
     */
    private File storage;
    /**
     * Reads and writes the same preferences the activities use, so values set here reach them and
     * values they save can be checked here.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.countTasks();
        // The static billing client is cleared so none from an earlier test carries into the
        // screens started here.
        AppInstallHelper.billingClient = null;
        storage = Environment.getExternalStorageDirectory();
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void cleanUp() throws Exception {
        TestSupport.cleanUp();
    }

    // ApkExtractedActivity

    @Test
    public void apkScreenListsApkFilesAndSearchFilters() throws Exception {
        // notes.txt is created but not listed, and a.APK is, so the extension is matched without
        // regard to case; the rows come out sorted by name.
        ApkExtractedActivity a = startApkScreen("b.apk", "a.APK", "notes.txt");
        ListView list = a.findViewById(R.id.listViewApk);
        assertEquals(Arrays.asList("a.APK", "b.apk"), names(list));
        // linearFolder is the empty-folder view and stays hidden while files exist.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearFolder).getVisibility());

        SearchView search = (SearchView) TestSupport.toolbarMenu(a)
                .findItem(R.id.action_search_widget).getActionView();
        // Upper-case B still keeps b.apk, so the filter ignores case; submit is false, so only the
        // text changes.
        search.setQuery("B", false);
        assertEquals(Arrays.asList("b.apk"), names(list));
        a.onBackPressed(); // closes the search first
        assertEquals(2, list.getCount());
        assertFalse(a.isFinishing());
        // With no search open, this back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void apkScreenTapOpensActionModeTogglesRowsAndChecksAll() throws Exception {
        ApkExtractedActivity a = startApkScreen("a.apk", "b.apk", "c.apk");
        ListView list = a.findViewById(R.id.listViewApk);
        // Tapping a row with no mode open starts the action mode with that row selected.
        tap(list, 0);
        ActionMode mode = actionMode(a);
        assertEquals("1 selected", mode.getTitle());
        tap(list, 1);
        assertEquals("2 selected", mode.getTitle());
        tap(list, 1);
        assertEquals("1 selected", mode.getTitle());

        // From one of three selected, check all selects every row; pressed again with all selected
        // it clears them, and the mode stays open at zero. Only a tap that clears the last row
        // closes it.
        TestSupport.tapAction(mode, R.id.action_check_all);
        assertEquals("3 selected", mode.getTitle());
        TestSupport.tapAction(mode, R.id.action_check_all);
        assertEquals("0 selected", mode.getTitle());
        tap(list, 2);
        tap(list, 2); // the last selected row cleared closes the mode
        assertNull(actionMode(a));
    }

    @Test
    public void apkScreenDeleteRemovesFileAndShowsEmptyFolder() throws Exception {
        ApkExtractedActivity a = startApkScreen("a.apk");
        tap(a.findViewById(R.id.listViewApk), 0);
        TestSupport.tapAction(actionMode(a), R.id.action_delete);
        // The file is gone from disk, not just from the list, and the emptied folder brings back
        // the empty-folder view.
        assertFalse(new File(storage, "Apks/a.apk").exists());
        assertEquals(0, ((ListView) a.findViewById(R.id.listViewApk)).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearFolder).getVisibility());
        assertNull(actionMode(a));
    }

    @Test
    public void apkScreenSharesSelectedFiles() throws Exception {
        ApkExtractedActivity a = startApkScreen("a.apk", "b.apk");
        tap(a.findViewById(R.id.listViewApk), 0);
        tap(a.findViewById(R.id.listViewApk), 1);
        TestSupport.tapAction(actionMode(a), R.id.action_share);
        // The started intent carries the real send intent in EXTRA_INTENT, as a chooser intent
        // does, so it is read from there.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two selected rows give two stream entries.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertNull(actionMode(a));
    }

    @Test
    public void apkScreenInstallsSelectedFile() throws Exception {
        ApkExtractedActivity a = startApkScreen("a.apk", "b.apk");
        // Only the second row in sorted order is selected, so the install intent must point at
        // b.apk.
        tap(a.findViewById(R.id.listViewApk), 1);
        TestSupport.tapAction(actionMode(a), R.id.action_install);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(AppInstallHelper.APK_MIME_TYPE, install.getType());
        assertTrue(install.getData().getPath().endsWith("b.apk"));
    }

    @Test
    public void apkScreenEmptyFolderAndInformationItem() throws Exception {
        // With no files the empty-folder view shows and the toolbar title is the folder's name.
        ApkExtractedActivity a = startApkScreen();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearFolder).getVisibility());
        assertEquals("Apks", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        shadowOf(a).clickMenuItem(R.id.action_information);
        assertEquals(InformationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // InformationActivity

    @Test
    public void informationFolderPathDialogSavesOnlyAPathThatPasses() throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        String before = prefs.getApkPathFolder();
        // Row 0 opens the folder-path dialog, filled with the saved path.
        Dialog dialog = tapPreference(a, 0);
        EditText edit = dialog.findViewById(R.id.etPath);
        assertEquals(before, edit.getText().toString());
        // A relative name fails the folder check, so the info text shows and pressing btnRate
        // leaves the saved path unchanged.
        edit.setText("APKs");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvInfo).getVisibility());
        dialog.findViewById(R.id.btnRate).performClick();
        assertEquals(before, prefs.getApkPathFolder());

        // An absolute path one level under storage, not yet made, passes; pressing btnRate saves
        // it, creates the folder, updates the row summary and dismisses the dialog.
        String path = new File(storage, "My APKs").getPath();
        dialog = tapPreference(a, 0);
        edit = dialog.findViewById(R.id.etPath);
        edit.setText(path);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tvInfo).getVisibility());
        dialog.findViewById(R.id.btnRate).performClick();
        assertEquals(path, prefs.getApkPathFolder());
        assertTrue(new File(path).isDirectory());
        assertEquals(path, settings(a).findPreference("folder_path").getSummary());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void folderPathCheck() throws Exception {
        File apk = new File(storage, "a.apk");
        // A real file is needed so the last check can show that an existing path that is not a
        // folder fails.
        apk.createNewFile();
        assertTrue(FileUtils.checkFolderPath(storage.getPath()));
        // A folder that does not yet exist, directly under an existing one, passes.
        assertTrue(FileUtils.checkFolderPath(new File(storage, "new").getPath()));
        assertFalse(FileUtils.checkFolderPath("APKs"));
        assertFalse(FileUtils.checkFolderPath(""));
        assertFalse(FileUtils.checkFolderPath(new File(storage, "no/new").getPath())); // only the last level is made
        assertFalse(FileUtils.checkFolderPath(apk.getPath()));
    }

    @Test
    public void informationExtensionDialogTakesOnlyDotForm() throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals(".apk", settings(a).findPreference("apk_extension").getSummary());
        // Each refused entry is confirmed in a freshly opened dialog, and each opening still shows
        // .apk, so none of them was saved.
        for (String refused : new String[]{".", "xapk", ""}) {
            Dialog dialog = tapPreference(a, 1);
            EditText edit = dialog.findViewById(R.id.etExtension);
            assertEquals(".apk", edit.getText().toString());
            edit.setText(refused);
            dialog.findViewById(R.id.btnRate).performClick();
        }
        assertEquals(".apk", settings(a).findPreference("apk_extension").getSummary());

        Dialog dialog = tapPreference(a, 1);
        EditText edit = dialog.findViewById(R.id.etExtension);
        edit.setText(".");
        // The info text follows the typing: a lone dot shows it and .xapk hides it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvInfo).getVisibility());
        edit.setText(".xapk");
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tvInfo).getVisibility());
        dialog.findViewById(R.id.btnRate).performClick();
        assertEquals(".xapk", settings(a).findPreference("apk_extension").getSummary());
        // the key that the extraction and the APK list read
        assertEquals(".xapk", prefs.sharedPreferences.getString("apk_extension", null));
    }

    @Test
    public void informationExtensionReachesTheApkList() throws Exception {
        prefs.sharedPreferences.edit().putString("apk_extension", ".xapk").commit(); // as the dialog stores it
        ApkExtractedActivity a = startApkScreen("a.apk", "b.xapk");
        // With .xapk stored, a.apk is dropped, so the list filters by the stored extension rather
        // than by a fixed .apk.
        assertEquals(Arrays.asList("b.xapk"), names(a.findViewById(R.id.listViewApk)));
    }

    @Test
    public void informationRateAndMoreAppsOpenTheStore() throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Rows 2 and 3 each start a view intent to the store; each intent is removed as it is
        // read, so the second check sees only row 3's.
        tapPreference(a, 2);
        assertEquals("market://details?id=com.obriria.apkextractor", shadowOf(a).getNextStartedActivity().getDataString());
        tapPreference(a, 3);
        assertEquals("market://search?q=pub:Example Apps", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void informationShareSendsTheStoreLink() throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // Row 4 shares the store link, again wrapped in an outer intent.
        tapPreference(a, 4);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obriria.apkextractor",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void informationVersionSummary() throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals("1.0", settings(a).findPreference("version").getSummary());
    }

    @Test
    public void informationShowsPremiumDialogUnlessBought() {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertTrue(a.getFragmentManager().findFragmentByTag("") instanceof AlertDialogPremium);
        prefs.setProductPurchase(true);
        // A freshly built activity no longer shows the premium dialog, so the purchase flag is
        // read on each start.
        a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertNull(a.getFragmentManager().findFragmentByTag(""));
    }

    // ApkFolderActivity

    @Test
    public void folderScreenListsFoldersOfRootAndTapEnters() throws Exception {
        ApkFolderActivity a = startFolderScreen();
        assertEquals(storage.getPath(), ((TextView) a.findViewById(R.id.tvPathApk)).getText().toString());
        // alpha sorts before Beta, so folders are ordered without regard to case; the root shows
        // its path in tvPathApk.
        assertEquals(Arrays.asList("alpha", "Beta"), names(a));
        tapRow(a, 1);
        assertEquals(new File(storage, "Beta").getPath(), ((TextView) a.findViewById(R.id.tvPathApk)).getText().toString());
        assertEquals(Arrays.asList("inner"), names(a));
    }

    @Test
    public void folderScreenBackGoesToParentThenCloses() throws Exception {
        ApkFolderActivity a = startFolderScreen();
        // Enters Beta, then Beta/inner, so the two backs below climb to Beta and then to the root.
        tapRow(a, 1);
        tapRow(a, 0);
        a.onBackPressed();
        assertEquals(Arrays.asList("inner"), names(a));
        a.onBackPressed();
        assertEquals(Arrays.asList("alpha", "Beta"), names(a));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ivIcoParent).performClick(); // never above the root
        assertEquals(storage.getPath(), ((TextView) a.findViewById(R.id.tvPathApk)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void folderScreenOrderGroupReloadsFromRoot() throws Exception {
        prefs.setCheckedOrderId(R.id.rdRoot); // no SD card here: the root is the internal storage
        ApkFolderActivity a = startFolderScreen();
        tapRow(a, 1);
        // Choosing rdInternal saves it as the checked id and reloads from the root even though
        // Beta was open; rdRoot stays hidden here.
        a.findViewById(R.id.rdInternal).performClick();
        assertEquals(R.id.rdInternal, prefs.getCheckedOrderId());
        assertEquals(Arrays.asList("alpha", "Beta"), names(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rdRoot).getVisibility());
    }

    @Test
    public void folderScreenSwipeRefreshReloads() throws Exception {
        ApkFolderActivity a = startFolderScreen();
        // gamma is made after the screen loaded, so it appears only if the refresh reads the disk
        // again.
        new File(storage, "gamma").mkdir();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout_list_app);
        // a swipe ends in the layout's listener once its view animation ends, which is never drawn here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so the final check shows that the listener turned it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), names(a));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void folderScreenSearchFilters() throws Exception {
        ApkFolderActivity a = startFolderScreen();
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.apkToolbarId)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setQuery("BE", false);
        assertEquals(Arrays.asList("Beta"), names(a));
        a.onBackPressed(); // closes the search first
        assertEquals(Arrays.asList("alpha", "Beta"), names(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void folderScreenRequestsStorageAndReloadsWhenGranted() throws Exception {
        makeFolders();
        // Storage is not granted before start, so the screen asks for it with request code 1001
        // instead of listing.
        ApkFolderActivity a = Robolectric.buildActivity(ApkFolderActivity.class).setup().get();
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);
        // gamma is made before the grant, so it shows only if the granted result reloads the
        // folder.
        new File(storage, "gamma").mkdir();
        TestSupport.grantStorage();
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), names(a));
    }

    // helpers

    private ApkExtractedActivity startApkScreen(String... files) throws Exception {
        // mkdirs makes the folder and any missing parents; the files are empty. The path is stored
        // and storage granted before the build, because the screen reads both on start, and the
        // test waits for its loading tasks.
        File folder = new File(storage, "Apks");
        folder.mkdirs();
        for (String name : files) new File(folder, name).createNewFile();
        prefs.setApkPathFolder(folder.getPath());
        TestSupport.grantStorage();
        ApkExtractedActivity a = Robolectric.buildActivity(ApkExtractedActivity.class).setup().get();
        TestSupport.waitForTasks();
        return a;
    }

    private void makeFolders() {
        // mkdirs also makes Beta and Beta/inner on the way to deep.
        new File(storage, "Beta/inner/deep").mkdirs();
        new File(storage, "alpha").mkdirs();
    }

    private ApkFolderActivity startFolderScreen() {
        makeFolders();
        TestSupport.grantStorage();
        return Robolectric.buildActivity(ApkFolderActivity.class).setup().get();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The list items are File objects; getItemAtPosition reads through the adapter, so it
        // counts every row, shown on screen or not.
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    /**
     * Reads the text of each bound row rather than the adapter data, so it checks what the screen
     * shows.
     */
    private static List<String> names(ApkFolderActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvApk);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so layout
        // must come first.
        layout(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.tvApkFolderName)).getText().toString());
        }
        return names;
    }

    private static void tapRow(ApkFolderActivity a, int position) {
        layout(a);
        ((RecyclerView) a.findViewById(R.id.rvApk)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void tap(ListView list, int position) {
        // getChildAt indexes laid-out children, which match adapter positions only while the list
        // is scrolled to the top, as it is for these short lists.
        layout((Activity) list.getContext());
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void layout(Activity a) {
        // Runs posted work, such as adapter updates, before measuring, so the layout reflects the
        // latest data.
        ShadowLooper.idleMainLooper();
        TestSupport.layout(a.getWindow().getDecorView(), 800);
    }

    private static ActionMode actionMode(ApkExtractedActivity a) throws Exception {
        // Reads the private field, which the tests expect to be null once the mode has finished.
        Field field = ApkExtractedActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(a);
    }

    private static PreferenceFragment settings(InformationActivity a) {
        // PreferenceFragment here is the platform one, so it is found through the platform
        // fragment manager.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the row of the settings list, as the user does, and gives the dialog it opens. */
    private static Dialog tapPreference(InformationActivity a, int position) {
        // PreferenceFragment keeps its rows in the list with the platform id android.R.id.list.
        ListView list = settings(a).getView().findViewById(android.R.id.list);
        layout(a);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Runs posted work so a dialog opened by the tap exists before the latest one is taken.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
