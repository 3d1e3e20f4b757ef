/*
 * Reports r.n with a null list to listener b; the client argument is not kept.
 */
package e.a.a.a;

import com.android.billingclient.api.BillingClientImpl;

public class g_2 implements Runnable {

    public final v b;

    public g_2(BillingClientImpl client, v listener) {
        this.b = listener;
    }

    @Override
    public void run() {
        b.onSkuDetailsResponse(r.n, null);
    }
}
