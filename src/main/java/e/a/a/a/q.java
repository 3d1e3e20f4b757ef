/*
 * Result that holds only the int code a; it is built through newBuilder, whose build copies a and
 * leaves out the builder's b string.
 */
package e.a.a.a;

public final class q {

    public int a;

    public static b_2 newBuilder() {
        return new b_2();
    }

    public static class b_2 {

        public int a;
        public String b;

        public b_2() {
        }

        public q build() {
            q billingResult = new q();
            billingResult.a = this.a;
            return billingResult;
        }

    }

}
