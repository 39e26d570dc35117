/*
 * Stand-in for Google's code scanner: the availability check. The stand-in scanner is always
 * present, so it answers 0.
 */
package M;

import android.content.Context;

public final class e_2 {
    public static final e_2 e = new e_2();

    private e_2() {
    }

    public int c(Context context, f_2 feature) {
        return 0;
    }
}
