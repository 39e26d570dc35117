/*
 * Stand-in for Google's code scanner: the scan options. The format is a bit mask of barcode
 * formats; 0 asks for every format, 256 for QR codes only.
 */
package R0;

public final class a_2 {
    public final int a;

    public a_2(int format) {
        a = format;
    }
}
