/*
 * call() passes a, the package name from e.e_4, sku b, type c, null and extras d to
 * getBuyIntentExtraParams on e.h, and returns that bundle unchanged. A RemoteException from the
 * call propagates to whoever runs this callable.
 */
package e.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

public class l implements Callable {

    public final BillingClientImpl e;
    public final int a;
    public final String b;
    public final String c;
    public final Bundle d;

    public l(BillingClientImpl client,
             int apiVersion,
             String sku,
             String type,
             Bundle extraParams) {
        this.e = client;
        this.a = apiVersion;
        this.b = sku;
        this.c = type;
        this.d = extraParams;
    }

    @Override
    public Object call() throws RemoteException {
        return e
                .h
                .getBuyIntentExtraParams(
                        a, e.e_4.getPackageName(), b, c, null, d);
    }
}
