/*
 * Callback that receives a q result when an acknowledge request finishes.
 */
package e.a.a.a;

public interface b_2 {

    void onAcknowledgePurchaseResponse(q billingResult);
}
