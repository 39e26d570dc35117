/*
 * Stand-in for Google's code scanner (which runs in Google Play services with the camera): the
 * scanner module's feature token that AndroidBarcodeScannerBridge passes to the availability
 * check.
 */
package M;

public final class f_2 {
    public static final f_2 a = new f_2();

    private f_2() {
    }
}
