/*
 * Window inset settings from API 30: the window draws behind the system bars, and
 * MainActivity.applySystemBarInsets pads the content itself.
 */
package ru.ralrolia.app;

import android.view.Window;

final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
