/*
 * call() returns c.h.getBuyIntentToReplaceSkus with the literal 5, the package name from c.e_4, a
 * one-item list holding a.b, sku b, type "subs" and null. A RemoteException propagates to the
 * caller.
 */
package e.a.a.a;

import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class m implements Callable {

    public final BillingClientImpl c;
    public final p a;
    public final String b;

    public m(BillingClientImpl client,
             p params,
             String sku) {
        this.c = client;
        this.a = params;
        this.b = sku;
    }

    @Override
    public Object call() throws RemoteException {
        return c.h.getBuyIntentToReplaceSkus(
                5,
                c.e_4.getPackageName(),
                Arrays.asList(a.b),
                b,
                "subs",
                null);
    }
}
