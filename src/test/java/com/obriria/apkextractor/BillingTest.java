/*
 * Checks how MainActivity and InformationActivity record the premium purchase in AppPreferences.
 * Each test sets BillingClientImpl's static purchases list and setup response code, builds an
 * activity through setup(), and reads isProductPurchase or the client's connected flag. reset runs
 * both before and after every test: it clears those statics and AppInstallHelper.billingClient, so
 * no client or purchase carries from one test to the next, and opens the preferences again.
 */
package com.obriria.apkextractor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.files.AppPreferences;
import app.util.AppInstallHelper;
import e.a.a.a.s;

/**
 * The purchase check through the billing stand-in: MainActivity's sync on start, the restore of
 * the premium dialog, and a failed setup.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.countTasks();
        // The same reset that runs after each test also runs first, so every test starts from
        // empty purchases and a successful setup code.
        reset();
    }

    @After
    public void reset() throws Exception {
        TestSupport.cleanUp();
        BillingClientImpl.purchases.clear();
        BillingClientImpl.setupResponseCode = 0;
        // Clearing the kept client makes the next activity set up a new one.
        AppInstallHelper.billingClient = null;
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startOfMainActivityStoresUnpaid() {
        prefs.setProductPurchase(true); // an old result: the sync on start replaces it
        // No purchase is listed, so the sync on start stores false; the assertion follows setup()
        // directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prefs.isProductPurchase());
    }

    @Test
    public void restoreFromPremiumDialogFindsOnlyThePremiumProduct() {
        // A purchase of any other product is not taken as premium.
        BillingClientImpl.purchases.add(new s("other_product"));
        Robolectric.buildActivity(InformationActivity.class).setup();
        clickRestore();
        assertFalse(prefs.isProductPurchase());

        BillingClientImpl.purchases.add(new s(AppInstallHelper.PREMIUM_PRODUCT));
        // A new activity is built so that its dialog is the latest one clickRestore finds.
        Robolectric.buildActivity(InformationActivity.class).setup();
        clickRestore();
        assertTrue(prefs.isProductPurchase());
    }

    @Test
    public void failedSetupEndsTheConnection() {
        BillingClientImpl.setupResponseCode = 3; // BILLING_UNAVAILABLE
        BillingClientImpl.purchases.add(new s(AppInstallHelper.PREMIUM_PRODUCT));
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the failed setup, the client AppInstallHelper keeps is no longer connected, and
        // the listed premium purchase is not recorded.
        assertFalse(((BillingClientImpl) AppInstallHelper.billingClient).connected);
        assertFalse(prefs.isProductPurchase());
    }

    private static void clickRestore() {
        // The latest dialog is the one InformationActivity shows on setup; its positive button
        // starts the restore.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted purchase result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
