/*
 * Reports r.n to acknowledge listener b; the client argument is not stored.
 */
package e.a.a.a;

import com.android.billingclient.api.BillingClientImpl;

public class k implements Runnable {

    public final b_2 b;

    public k(BillingClientImpl client,
             b_2 listener) {
        this.b = listener;
    }

    @Override
    public void run() {
        b.onAcknowledgePurchaseResponse(r.n);
    }
}
