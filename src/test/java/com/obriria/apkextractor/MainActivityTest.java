/*
 * Builds the main screen with native graphics so it can be drawn to a bitmap, waits for its
 * background work and then checks what it holds and how it reacts. It confirms that each list
 * holds its static adapter, that the user-apps radio button swaps pages, and that two menu items
 * each start their screen. writeScreen lays the view tree out, draws it, saves the picture and
 * hands the tree to printTexts, which walks it depth-first.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity as Android starts it, checks its three lists and its menu, and writes what it
 * shows to target/main-activity.png (and its texts to the console): the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Pairs with waitForTasks in the test, so it must run before the activity is built.
        TestSupport.countTasks();
    }

    @After
    public void cleanUp() throws Exception {
        // @After runs even when an assertion throws, so a failing test still cleans up.
        TestSupport.cleanUp();
    }

    @Test
    public void startsWithThreeListsAndMenu() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the lists and
        // the toolbar exist before anything is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTasks();
        writeScreen(activity.getWindow().getDecorView(), new File("target/main-activity.png"));

        // assertSame checks identity: each RecyclerView must hold the very static adapter
        // instance, not an equal one.
        assertSame(MainActivity.apkListAdapter, ((RecyclerView) activity.findViewById(R.id.rvApk)).getAdapter());
        assertSame(MainActivity.appListAdapter, ((RecyclerView) activity.findViewById(R.id.rvUserApps)).getAdapter());
        assertSame(MainActivity.systemAppsAdapter, ((RecyclerView) activity.findViewById(R.id.rvSystemApps)).getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageApk).getVisibility());

        // The assertions below expect the page switch to have happened by the time performClick
        // returns, with no looper idling in between.
        activity.findViewById(R.id.rbListUserApps).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageUserApps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pageApk).getVisibility());
        Menu menu = TestSupport.toolbarMenu(activity);
        assertNotNull(menu.findItem(R.id.action_search).getActionView());
        // The handler is called directly rather than through a click; getNextStartedActivity
        // removes the intent it returns, so each check sees only the one the call before it
        // started.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_default_folder));
        assertEquals(DefaultFolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_dev_con));
        assertEquals(DevConActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Passes 800 to TestSupport.layout, draws into a 480 by 800 ARGB bitmap and saves it as PNG; a
     * relative path resolves against the working directory, and FileOutputStream throws if its
     * parent folder is missing.
     */
    static void writeScreen(View root, File png) throws Exception {
        TestSupport.layout(root, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree, so hidden pages print nothing;
     * EditText and Button are TextViews, so their texts print too.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
