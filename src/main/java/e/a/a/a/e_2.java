/*
 * Copies the response's b and c into a q builder and passes the built result, with the response's
 * a, to f_2's listener c.
 */
package e.a.a.a;

public class e_2 implements Runnable {

    public final f_2 c;
    public final u.a_2 b;

    public e_2(f_2 outer, u.a_2 response) {
        this.c = outer;
        this.b = response;
    }

    @Override
    public void run() {
        q.b_2 builder = q.newBuilder();
        builder.a = b.b;
        builder.b = b.c;
        c.c.onSkuDetailsResponse(builder.build(), b.a);
    }
}
