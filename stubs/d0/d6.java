/*
 * Stand-in for Google's code scanner: a recognised barcode, with its raw value (c) and its format
 * number (a), for example 32 for EAN-13 and 256 for QR.
 */
package d0;

public final class d6 {
    public final String c;
    public final int a;

    public d6(String rawValue, int format) {
        c = rawValue;
        a = format;
    }
}
