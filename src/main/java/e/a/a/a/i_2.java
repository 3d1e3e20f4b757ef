/*
 * Builds a q from the response code and debug message that j_2 read and passes it to that j_2's
 * acknowledge listener; build keeps only the code.
 */
package e.a.a.a;

public class i_2 implements Runnable {

    public final j_2 d;
    public final int b;
    public final String c;

    public i_2(j_2 outer,
               int responseCode,
               String debugMessage) {
        this.d = outer;
        this.b = responseCode;
        this.c = debugMessage;
    }

    @Override
    public void run() {
        b_2 listener = d.b;
        q.b_2 builder = q.newBuilder();
        builder.a = b;
        builder.b = c;
        listener.onAcknowledgePurchaseResponse(builder.build());
    }
}
