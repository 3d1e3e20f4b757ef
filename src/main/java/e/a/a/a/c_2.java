/*
 * Wraps a BroadcastReceiver that turns each received intent into a q result and a list of s using
 * e.a.a.b.a_2 helpers, then forwards both to the t listener given at construction. a() unregisters
 * the receiver from the stored context only while its b flag is set and then clears the flag;
 * otherwise it just logs a warning.
 */
package e.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class c_2 {

    public final Context a;
    public final b_2 b;

    public c_2(Context context, t listener) {
        this.a = context;
        this.b = new b_2(listener);
    }

    public static b_2 a(c_2 manager) {
        return manager.b;
    }

    public void a() {

        if (b.b) {
            a.unregisterReceiver(c_2.a(this));
            b.b = false;
        } else
            e.a.a.b.a_2.logWarn("BillingBroadcastManager", "Receiver is not registered.");

    }

    public class b_2 extends BroadcastReceiver {

        public final t a;
        public boolean b;

        public b_2(t listener) {
            this.a = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            q billingResult = e.a.a.b.a_2.getBillingResultFromIntent(intent, "BillingBroadcastManager");
            List<s> purchases = e.a.a.b.a_2.extractPurchases(intent.getExtras());
            a.onPurchasesUpdated(billingResult, purchases);
        }
    }
}
