/*
 * call() returns c.h.getBuyIntent for sku a and type b, passing the literal 3, the package name
 * from c.e_4 and null; any RemoteException propagates.
 */
package e.a.a.a;

import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

public class n implements Callable {

    public final BillingClientImpl c;
    public final String a;
    public final String b;

    public n(BillingClientImpl client, String sku, String type) {
        this.c = client;
        this.a = sku;
        this.b = type;
    }

    @Override
    public Object call() throws RemoteException {
        return c.h.getBuyIntent(3, c.e_4.getPackageName(), a, b, null);
    }
}
