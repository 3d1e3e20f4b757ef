/*
 * Abstract contract for starting and ending a connection and querying purchases by type.
 */
package e.a.a.a;

public abstract class d_2 {

    public abstract void startConnection(o listener);

    public abstract void endConnection();

    public abstract s.a_2 queryPurchases(String skuType);

}
