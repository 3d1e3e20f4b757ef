/*
 * Logs the stored exception as a warning, then reports r.m to the acknowledge listener of the j_2
 * that created it.
 */
package e.a.a.a;

public class h_2 implements Runnable {

    public final j_2 c;
    public final Exception b;

    public h_2(j_2 outer, Exception exception) {
        this.c = outer;
        this.b = exception;
    }

    @Override
    public void run() {
        e.a.a.b.a_2.logWarn("BillingClient", "Error acknowledge purchase; ex: " + b);
        c.b.onAcknowledgePurchaseResponse(r.m);
    }
}
