/*
 * Stand-in for Google's code scanner: the scanner that opens the camera. The stand-in camera sees
 * what whoever plays the device (a test, or a run of the app) puts before it with showToCamera; a
 * scan takes that code once. A code outside the requested formats is not recognised, and when
 * nothing is recognised the scan ends as cancelled, as when the user closes the scanner.
 */
package S0;

import android.app.Activity;

import Q0.a_2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import d0.d6;

public final class c {
    private static d6 inView;
    private final R0.a_2 options;

    public c(Activity activity, R0.a_2 options) {
        this.options = options;
    }

    /** Puts a code before the camera: its raw value and format number. */
    public static synchronized void showToCamera(String rawValue, int format) {
        inView = new d6(rawValue, format);
    }

    /** Starts a scan and returns its task. */
    public Task<a_2> b() {
        d6 seen;
        synchronized (c.class) {
            seen = inView;
            inView = null;
        }
        boolean recognised = seen != null && (options.a == 0 || (seen.a & options.a) != 0);
        return recognised ? Tasks.forResult(new a_2(seen)) : Tasks.forCanceled();
    }
}
