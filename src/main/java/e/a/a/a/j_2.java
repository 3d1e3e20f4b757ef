/*
 * Acknowledges one purchase. call() invokes acknowledgePurchaseExtraParams on c.h with the literal
 * 9, the package name from c.e_4, the token from a, and extra params built from a and c.b. The
 * outcome reaches listener b through a runnable handed to c.a, and call() returns null either way.
 */
package e.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

public class j_2 implements Callable {

    public final BillingClientImpl c;
    public final a_2 a;
    public final b_2 b;

    public j_2(BillingClientImpl client,
               a_2 params,
               b_2 listener) {
        this.c = client;
        this.a = params;
        this.b = listener;
    }

    @Override
    public Object call() {
        Bundle result;
        try {
            result =
                    c.h.acknowledgePurchaseExtraParams(
                            9,
                            c.e_4.getPackageName(),
                            a.getPurchaseToken(),
                            e.a.a.b.a_2.constructExtraParamsForAcknowledgePurchase(
                                    a, c.b));
        } catch (Exception ex) {
            // Returns early with an h_2 carrying the exception, so no result bundle is read after
            // a failed call.
            c.a(new h_2(this, ex));
            return null;
        }

        // On success, the bundle's code and message go into an i_2.
        int responseCode = e.a.a.b.a_2.getResponseCodeFromBundle(result, "BillingClient");
        String debugMessage = e.a.a.b.a_2.getDebugMessageFromBundle(result, "BillingClient");
        c.a(new i_2(this, responseCode, debugMessage));
        return null;
    }
}
