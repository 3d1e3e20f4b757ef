/*
 * Holds two strings; getPurchaseToken returns b, so b carries the token.
 */
package e.a.a.a;

public final class a_2 {

    public String a;
    public String b;

    public a_2() {
    }

    public String getPurchaseToken() {
        return b;
    }

}
