/*
 * Mutable field holder; m passes its b as the only list entry, and e starts at 0.
 */
package e.a.a.a;

public class p {

    public u a;
    public String b;
    public String c;
    public boolean d;
    public String f;
    public int e = 0;
}
