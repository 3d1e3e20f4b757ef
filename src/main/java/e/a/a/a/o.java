package e.a.a.a;

/**
 * Implementations are passed to d_2.startConnection and receive setup and disconnect notices.
 */
public interface o {

    /**
     * Called to notify that setup is complete.
     *
     * @param billingResult The result of the setup.
     */
    void onBillingSetupFinished(q billingResult);

    /**
     * Called to notify that connection to billing service was lost.
     */
    void onBillingServiceDisconnected();

}
