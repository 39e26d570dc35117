/*
 * API 29 system bar settings: the system does not enforce contrast on the status and navigation
 * bars, so the solid dark colours MainActivity sets stay as they are.
 */
package windowcompat;

import android.view.Window;

public final class Api29Window {
    private Api29Window() {
    }

    public static void configureStatusBar(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void configureNavigationBar(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
