/*
 * Stand-in for Google's code scanner: a scan result, holding the recognised barcode in a.d.
 */
package Q0;

import d0.d6;

public final class a_2 {
    public final Code a;

    public a_2(d6 barcode) {
        a = new Code(barcode);
    }

    public static final class Code {
        public final d6 d;

        Code(d6 barcode) {
            d = barcode;
        }
    }
}
