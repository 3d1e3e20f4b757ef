/*
 * Looks up a sku type and list: call() asks client d.a for a u.a_2 response, then hands d.a an e_2
 * that reports the response to listener c. It always returns null.
 */
package e.a.a.a;

import com.android.billingclient.api.BillingClientImpl;

import java.util.List;
import java.util.concurrent.Callable;

public class f_2 implements Callable {

    public final BillingClientImpl d;
    public final String a;
    public final List b;
    public final v c;

    public f_2(BillingClientImpl client, String skuType, List skuList, v listener) {
        this.d = client;
        this.a = skuType;
        this.b = skuList;
        this.c = listener;
    }

    @Override
    public Object call() {
        u.a_2 response = d.a(a, b);
        d.a(new e_2(this, response));
        return null;
    }
}
