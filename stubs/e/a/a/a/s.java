package e.a.a.a;

import java.util.List;

/**
 * Stand-in for the billing library's purchase (not served by any registry here): the product id
 * of one purchase, and the answer of a purchases query.
 */
public class s {

    public final String sku;

    public s(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class a_2 {

        public final int responseCode;
        public final List<s> purchases;

        public a_2(int responseCode, List<s> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<s> getPurchasesList() {
            return purchases;
        }
    }
}
