/*
 * Reacts to billing setup: a result code of 0 triggers AppInstallHelper.restorePurchases for the
 * held activity, while any other code or a lost connection ends the shared
 * AppInstallHelper.billingClient connection.
 */
package app.billing.callbacks;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppInstallHelper;

import e.a.a.a.o;
import e.a.a.a.q;

public final class RestoreBillingListener implements o {

    public final AppCompatActivity activity;

    public RestoreBillingListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(q billingResult) {

        // Any throwable from either call is swallowed, so a setup failure never reaches the
        // caller.
        try {

            if (billingResult.a == 0)
                AppInstallHelper.restorePurchases(activity);
            else
                AppInstallHelper.billingClient.endConnection();

        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        AppInstallHelper.billingClient.endConnection();
    }

}
