/*
 * Tests the file explorer and the APK folder chooser with real files under Robolectric's external
 * storage. Each test builds folders and files, opens FileExplorerActivity or DefaultFolderActivity
 * at a folder, acts through rows, menus, the selection action mode and dialogs, then checks the
 * files on disk and the rows shown. reset clears the static fields the activities and adapters
 * keep, so one test's action mode, search view, paste item or adapter never reaches the next. Rows
 * are read after a tall layout, and assertRows polls because loading and filtering finish off the
 * main thread.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.explorer.FileExplorerAdapter2;
import app.files2.FileUtils;
import object.FileObject;

/**
 * The file explorer (opened as the APK list opens it, at "file_explorer_path") and the APK folder
 * chooser (opened from MainActivity's menu): every action through the views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    private File ext;

    @Before
    public void reset() {
        // The external storage root, which is also the explorer's home folder in these tests.
        ext = Environment.getExternalStorageDirectory();
        FileExplorerAdapter2.actionMode = null;
        FileExplorerActivity.searchView = null;
        FileExplorerActivity.pasteMenuItem = null;
        DefaultFolderActivity.currentFileAdapter = null;
        MainActivity.apkListAdapter = null;
        TestSupport.countTasks();
    }

    @After
    public void cleanUp() throws Exception {
        TestSupport.cleanUp();
    }

    // ---- FileExplorerActivity ----

    @Test
    public void listsFoldersFirstWithSizesAndCounts() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 2048);
        File b = dir(root, "b");
        file(b, "x", 10);
        file(b, "y", 10);
        FileExplorerActivity a = openExplorer(root);
        // Folders are listed before files: "b" comes before "a.txt".
        assertRows(a, R.id.rvFiles, "b", "a.txt");
        // 2048 bytes show as "2 Kb " with a trailing space.
        assertEquals("2 Kb ", size(row(a, R.id.rvFiles, "a.txt")));
        // A folder shows the size of all it holds (its own entry plus 20 bytes) and its count.
        String folderSize = FileUtils.fileSizeToMb(b.length() + 20) + " / 2 " + a.getString(R.string.elements);
        assertEquals(folderSize, size(row(a, R.id.rvFiles, "b")));
        // tvPath shows the folder currently listed.
        assertEquals(root.getPath(), text(a, R.id.tvPath));
    }

    @Test
    public void folderTapEntersAndBackGoesUpToHomeThenCloses() throws Exception {
        File root = dir(ext, "root");
        dir(root, "sub");
        FileExplorerActivity a = openExplorer(root);
        row(a, R.id.rvFiles, "sub").performClick();
        TestSupport.waitForTasks();
        assertEquals(new File(root, "sub").getPath(), text(a, R.id.tvPath));
        // Back goes up one folder at a time; at the home folder it stays open once more, and the
        // next Back finishes it.
        a.onBackPressed();
        TestSupport.waitForTasks();
        assertEquals(root.getPath(), text(a, R.id.tvPath));
        assertRows(a, R.id.rvFiles, "sub");
        a.onBackPressed();
        TestSupport.waitForTasks();
        assertEquals(ext.getPath(), text(a, R.id.tvPath));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backComparesTheHomePathIgnoringCase() throws Exception {
        // The home path is stored in upper case, yet Back at the storage root still finishes the
        // activity, so the comparison ignores case.
        TestSupport.prefs().edit().putString("file_explorer_home_path", ext.getPath().toUpperCase()).apply();
        FileExplorerActivity a = openExplorer(ext);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshReloads() throws Exception {
        File root = dir(ext, "root");
        FileExplorerActivity a = openExplorer(root);
        // llFolder is shown while the folder is empty and hidden once a refresh finds a file.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llFolder).getVisibility());
        file(root, "new.txt", 1);
        a.findViewById(R.id.ivRefresh).performClick();
        TestSupport.waitForTasks();
        assertRows(a, R.id.rvFiles, "new.txt");
        assertEquals(View.GONE, a.findViewById(R.id.llFolder).getVisibility());
    }

    @Test
    public void searchFiltersByNameOrSizeAndBackClearsIt() throws Exception {
        File root = dir(ext, "root");
        file(root, "alpha.txt", 1);
        file(root, "beta.txt", 3072);
        FileExplorerActivity a = openExplorer(root);
        Menu menu = TestSupport.toolbarMenu(a);
        assertTrue(menu.findItem(R.id.action_search_widget).isVisible());
        SearchView search = (SearchView) menu.findItem(R.id.action_search_widget).getActionView();
        // "ALP" matches "alpha.txt" ignoring case, and "3 kb" matches the size text of the
        // 3072-byte file.
        search.setQuery("ALP", false);
        assertRows(a, R.id.rvFiles, "alpha.txt");
        search.setQuery("3 kb", false);
        assertRows(a, R.id.rvFiles, "beta.txt");
        // With a query set, Back clears it and shows every row again without leaving the folder.
        a.onBackPressed();
        assertEquals("", search.getQuery().toString());
        assertRows(a, R.id.rvFiles, "alpha.txt", "beta.txt");
        assertEquals(root.getPath(), text(a, R.id.tvPath));
    }

    @Test
    public void newFolderDialogCreatesTheFolderAndAnEmptyNameNothing() throws Exception {
        File root = dir(ext, "root");
        FileExplorerActivity a = openExplorer(root);
        a.findViewById(R.id.fabNewFolder).performClick();
        Dialog d = dialog();
        // OK with an empty name creates nothing but still closes the dialog.
        d.findViewById(R.id.btnOk).performClick();
        TestSupport.waitForTasks();
        assertEquals(0, root.list().length);
        assertFalse(d.isShowing());

        a.findViewById(R.id.fabNewFolder).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.etFolderName)).setText("made");
        d.findViewById(R.id.btnOk).performClick();
        TestSupport.waitForTasks();
        assertTrue(new File(root, "made").isDirectory());
        assertRows(a, R.id.rvFiles, "made");
    }

    @Test
    public void shareSendsTheSelectedFile() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        TestSupport.addHandler(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"));
        FileExplorerActivity a = openExplorer(root);
        // A long press starts the action mode with that row selected.
        row(a, R.id.rvFiles, "b.txt").performLongClick();
        action(R.id.action_share);
        List<Uri> uris = TestSupport.sharedUris(shadowOf(a).getNextStartedActivity());
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/root/b.txt"));
        // The action mode closes after the share.
        assertNull(FileExplorerAdapter2.actionMode);
    }

    @Test
    public void selectAllSelectsEveryRowThenNone() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 1);
        dir(root, "d");
        FileExplorerActivity a = openExplorer(root);
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        // The total counts folders too: one file plus one folder is 2.
        assertEquals("1/2", FileExplorerAdapter2.actionMode.getTitle().toString());
        action(R.id.action_select);
        assertEquals("2/2", FileExplorerAdapter2.actionMode.getTitle().toString());
        action(R.id.action_select);
        assertEquals("0/2", FileExplorerAdapter2.actionMode.getTitle().toString());
    }

    @Test
    public void copyThenPasteIntoAnotherFolder() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 5);
        dir(root, "dst");
        FileExplorerActivity a = openExplorer(root);
        Menu menu = TestSupport.toolbarMenu(a);
        // Paste is hidden until something has been copied.
        assertFalse(menu.findItem(R.id.action_paste).isVisible());
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        action(R.id.action_copy);
        assertTrue(menu.findItem(R.id.action_paste).isVisible());
        // Entering dst before pasting makes dst the target; the copy keeps all 5 bytes.
        row(a, R.id.rvFiles, "dst").performClick();
        TestSupport.waitForTasks();
        menu.performIdentifierAction(R.id.action_paste, 0);
        TestSupport.waitForTasks();
        assertEquals(5, new File(root, "dst/a.txt").length());
        // The rows are now dst's, which hold only the pasted file.
        assertRows(a, R.id.rvFiles, "a.txt");
    }

    @Test
    public void pasteSkipsAFolderPastedIntoItself() throws Exception {
        File root = dir(ext, "root");
        File dst = dir(root, "dst");
        file(dst, "in.txt", 1);
        FileExplorerActivity a = openExplorer(root);
        // dst is copied and then pasted inside itself.
        row(a, R.id.rvFiles, "dst").performLongClick();
        action(R.id.action_copy);
        row(a, R.id.rvFiles, "dst").performClick();
        TestSupport.waitForTasks();
        TestSupport.toolbarMenu(a).performIdentifierAction(R.id.action_paste, 0);
        TestSupport.waitForTasks();
        // dst still holds only its own file, with no copy of itself inside.
        assertEquals("[in.txt]", Arrays.toString(dst.list()));
    }

    @Test
    public void deleteWithItsDialog() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 1);
        file(root, "b.txt", 1);
        FileExplorerActivity a = openExplorer(root);
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        action(R.id.action_delete);
        // btnDelete confirms the dialog the delete action opens.
        dialog().findViewById(R.id.btnDelete).performClick();
        TestSupport.waitForTasks();
        assertFalse(new File(root, "a.txt").exists());
        assertRows(a, R.id.rvFiles, "b.txt");
    }

    @Test
    public void renameWithItsDialogAndAnEmptyNameChangesNothing() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 1);
        FileExplorerActivity a = openExplorer(root);
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        action(R.id.action_edit);
        Dialog d = dialog();
        assertEquals("a.txt", ((EditText) d.findViewById(R.id.etRename)).getText().toString());
        ((EditText) d.findViewById(R.id.etRename)).setText("");
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(new File(root, "a.txt").exists());
        assertRows(a, R.id.rvFiles, "a.txt");

        // The action mode is still open after the unchanged rename, so it is finished to start a
        // fresh selection.
        FileExplorerAdapter2.actionMode.finish();
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        action(R.id.action_edit);
        d = dialog();
        ((EditText) d.findViewById(R.id.etRename)).setText("b.zip");
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(new File(root, "b.zip").exists());
        assertFalse(new File(root, "a.txt").exists());
        assertRows(a, R.id.rvFiles, "b.zip");
        // With its new .zip name, the file opens in UnzipActivity on tap.
        row(a, R.id.rvFiles, "b.zip").performClick();
        assertEquals(UnzipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renameOntoATakenNameFailsAndKeepsTheRows() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.txt", 1);
        file(root, "b.txt", 2);
        dir(root, "d");
        FileExplorerActivity a = openExplorer(root);
        row(a, R.id.rvFiles, "a.txt").performLongClick();
        action(R.id.action_edit);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etRename)).setText("d");
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(new File(root, "a.txt").exists());
        assertRows(a, R.id.rvFiles, "d", "a.txt", "b.txt");
        ((EditText) d.findViewById(R.id.etRename)).setText("b.txt");
        d.findViewById(R.id.btnOk).performClick();
        // Renaming onto "b.txt" fails too: b.txt keeps its 2 bytes and nothing is overwritten.
        assertEquals(2, new File(root, "b.txt").length());
        assertRows(a, R.id.rvFiles, "d", "a.txt", "b.txt");
    }

    @Test
    public void deletingTheLastRowsOfAScrolledListKeepsItsPlace() throws Exception {
        File root = dir(ext, "root");
        // Twelve one-byte files, "a.txt" to "l.txt".
        for (char c = 'a'; c <= 'l'; c++) file(root, c + ".txt", 1);
        FileExplorerActivity a = openExplorer(root);
        RecyclerView rv = a.findViewById(R.id.rvFiles);
        // Scrolling to index 11 within a 400-pixel layout leaves only the last rows as children.
        rv.scrollToPosition(11);
        TestSupport.layout(rv, 400);
        assertEquals("l.txt", name(rv.getChildAt(rv.getChildCount() - 1)));
        // The long press starts the selection and the taps add every other visible row to it.
        rv.getChildAt(0).performLongClick();
        for (int i = 1; i < rv.getChildCount(); i++) rv.getChildAt(i).performClick();
        action(R.id.action_delete);
        dialog().findViewById(R.id.btnDelete).performClick();
        TestSupport.layout(rv, 400);
        // the rows before the deleted ones are shown, not the top of the list
        assertEquals("g.txt", name(rv.getChildAt(rv.getChildCount() - 1)));
    }

    @Test
    public void tapOnAnArchiveOpensUnzipAndOnAnyOtherFileAnOutsideApp() throws Exception {
        File root = dir(ext, "root");
        file(root, "a.zip", 1);
        file(root, "b.apk", 1);
        file(root, "c.xapk", 1);
        file(root, "d.txt", 1);
        FileExplorerActivity a = openExplorer(root);
        // Archives (.zip, .apk, .xapk) open UnzipActivity with the file's path in the
        // "file_object" extra.
        for (String name : new String[]{"a.zip", "b.apk", "c.xapk"}) {
            row(a, R.id.rvFiles, name).performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(UnzipActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(new File(root, name).getPath(), ((FileObject) intent.getParcelableExtra("file_object")).path);
        }
        row(a, R.id.rvFiles, "d.txt").performClick();
        // Any other file starts a chooser that wraps an ACTION_VIEW whose type comes from the
        // extension.
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("/root/d.txt"));
    }

    // ---- DefaultFolderActivity ----

    @Test
    public void chooserListsOnlySubfoldersEntersAndBackGoesUpToHomeThenCloses() throws Exception {
        File root = dir(ext, "root");
        dir(root, "sub");
        file(root, "f.apk", 1);
        DefaultFolderActivity a = openChooser(root);
        // The chooser lists folders only; "f.apk" is not shown.
        assertRows(a, R.id.rvFileList, "sub");
        row(a, R.id.rvFileList, "sub").performClick();
        assertEquals(new File(root, "sub").getPath(), text(a, R.id.tvPath));
        // The empty subfolder shows llFolder.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llFolder).getVisibility());
        // The first Back returns to root and the second to the storage root, which is the home
        // folder.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(ext.getPath(), text(a, R.id.tvPath));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void chooserStorageChoiceAndNoSdButtonWithoutCard() throws Exception {
        TestSupport.prefs().edit().putInt("get_storage_option", R.id.rbSdStorage).apply();
        DefaultFolderActivity a = openChooser(dir(ext, "root"));
        // Robolectric's device has no SD card.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rbSdStorage).getVisibility());
        // Internal storage moves the chooser to the storage root and stores that path as the home
        // path along with the option.
        a.findViewById(R.id.rbInternalStorage).performClick();
        assertEquals(ext.getPath(), text(a, R.id.tvPath));
        assertEquals(ext.getPath(), TestSupport.prefs().getString("file_explorer_home_path", null));
        assertEquals(R.id.rbInternalStorage, TestSupport.prefs().getInt("get_storage_option", 0));
    }

    @Test
    public void chooserNewFolderDialog() throws Exception {
        File root = dir(ext, "root");
        DefaultFolderActivity a = openChooser(root);
        // In the chooser a new folder is made from the toolbar menu rather than from a button.
        TestSupport.toolbarMenu(a).performIdentifierAction(R.id.action_new_folder, 0);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etFolderName)).setText("made");
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(new File(root, "made").isDirectory());
        assertRows(a, R.id.rvFileList, "made");
    }

    @Test
    public void chooserLongPressDeletesTheFolder() throws Exception {
        File root = dir(ext, "root");
        dir(root, "old");
        dir(root, "keep");
        DefaultFolderActivity a = openChooser(root);
        // A long press on a folder opens the delete dialog directly.
        row(a, R.id.rvFileList, "old").performLongClick();
        dialog().findViewById(R.id.btnDelete).performClick();
        assertFalse(new File(root, "old").exists());
        assertRows(a, R.id.rvFileList, "keep");
    }

    @Test
    public void chooserSelectStoresTheApkFolderRefreshesTheListAndCloses() throws Exception {
        File root = dir(ext, "root");
        file(root, "app.zip", 1);
        DefaultFolderActivity a = openChooser(root);
        // Selecting stores the current folder under "path" and finishes the chooser.
        a.findViewById(R.id.llSelectFolder).performClick();
        assertEquals(root.getPath(), TestSupport.prefs().getString("path", null));
        assertTrue(a.isFinishing());
        TestSupport.waitForTasks();
        // The APK list MainActivity built now lists the chosen folder, and it includes a .zip
        // file.
        assertEquals(1, MainActivity.apkListAdapter.getItemCount());
        assertEquals("app.zip", MainActivity.apkListAdapter.items.get(0).fileName);
    }

    // ---- helpers ----

    private static File dir(File parent, String name) {
        // mkdirs also makes missing parents; the File is returned whether or not the folder
        // already existed.
        File f = new File(parent, name);
        f.mkdirs();
        return f;
    }

    private static void file(File parent, String name, int size) throws Exception {
        // The file is filled with size zero bytes and closed by try-with-resources.
        try (FileOutputStream out = new FileOutputStream(new File(parent, name))) {
            out.write(new byte[size]);
        }
    }

    /** Opens the explorer as the APK list does: the folder under "file_explorer_path", then start. */
    private static FileExplorerActivity openExplorer(File folder) throws Exception {
        // The folder is stored before the activity is built, since the explorer opens at the
        // folder in "file_explorer_path".
        TestSupport.prefs().edit().putString("file_explorer_path", folder.getPath()).apply();
        FileExplorerActivity a = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        TestSupport.waitForTasks();
        return a;
    }

    /** Starts MainActivity, taps its APK-folder menu item and starts the Intent it fires. */
    private static DefaultFolderActivity openChooser(File folder) throws Exception {
        // Storage access is granted before MainActivity starts, as it loads lists from storage.
        TestSupport.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTasks();
        // The folder is set before the menu tap; the chooser then opens at it, as the rows the
        // tests see show.
        TestSupport.prefs().edit().putString("file_explorer_path", folder.getPath()).apply();
        TestSupport.toolbarMenu(main).performIdentifierAction(R.id.action_default_folder, 0);
        // Robolectric only records the Intent MainActivity fired, so TestSupport.start builds the
        // chooser from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return TestSupport.start(DefaultFolderActivity.class, intent);
    }

    /** Taps an item of the selection action mode. */
    private static void action(int id) throws Exception {
        TestSupport.tapAction(FileExplorerAdapter2.actionMode, id);
    }

    private static Dialog dialog() throws Exception {
        // Waits first, so a dialog shown after background work is already there.
        TestSupport.waitForTasks();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails here with a clear message when no dialog was shown.
        assertNotNull(d);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String size(View row) {
        return ((TextView) row.findViewById(R.id.tvFileSize)).getText().toString();
    }

    private static List<View> rows(Activity a, int rvId) {
        RecyclerView rv = a.findViewById(rvId);
        // Laid out 4000 pixels tall so every row is a child; rows off screen would be missing.
        TestSupport.layout(rv, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    private static List<String> names(Activity a, int rvId) {
        List<String> out = new ArrayList<>();
        for (View v : rows(a, rvId)) out.add(name(v));
        return out;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tvFileName)).getText().toString();
    }

    /** The rows shown, in order; waits a little for a search filter, which runs on its own thread. */
    private static void assertRows(Activity a, int rvId, String... expected) throws Exception {
        // Polls until the rows match, then asserts again so a wait that ends without a match fails
        // with both lists.
        TestSupport.waitUntil(() -> names(a, rvId).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), names(a, rvId));
    }

    private static View row(Activity a, int rvId, String name) {
        for (View v : rows(a, rvId)) {
            if (name(v).equals(name)) return v;
        }
        // A missing row fails with the names that are shown rather than returning null.
        throw new AssertionError("no row " + name + " in " + names(a, rvId));
    }
}
