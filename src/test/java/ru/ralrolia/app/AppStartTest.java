/*
 * The start: MainActivity launched through the manifest's launcher intent against the portal
 * stand-in, its home page load completed through the WebView's client callbacks. Prints what the
 * screen holds, so `mvn test -Dtest=AppStartTest` serves as the README's start command.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
    private static final String[] BRIDGES = {"AndroidSpeech", "AndroidNotifications",
            "AndroidOfflineQueue", "AndroidSessionState", "AndroidOfflineCatalog",
            "AndroidOfflineContent", "AndroidDownloads", "AndroidBarcodeScanner"};

    @Test
    public void launcherOpensHomeWithBridgesAndNoError() {
        MainActivity activity = launch();
        completeLoad(activity);
        StringBuilder attached = new StringBuilder();
        for (String name : BRIDGES) {
            if (web(activity).getJavascriptInterface(name) != null) attached.append(' ').append(name);
        }
        View spinner = container(activity).getChildAt(1);
        View error = container(activity).getChildAt(2);
        View button = container(activity).getChildAt(3);
        System.out.println("ZIP Склад started");
        System.out.println("  URL loaded: " + web(activity).getLastLoadedUrl());
        System.out.println("  spinner shown: " + (spinner.getVisibility() == View.VISIBLE));
        System.out.println("  error text shown: " + (error.getVisibility() == View.VISIBLE));
        System.out.println("  button shown: " + (button.getVisibility() == View.VISIBLE));
        System.out.println("  bridges attached:" + attached);

        assertEquals(AppState.HOME_URL, web(activity).getLastLoadedUrl());
        for (String name : BRIDGES) assertNotNull(name, web(activity).getJavascriptInterface(name));
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertFalse(activity.getWindow().isStatusBarContrastEnforced());
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
    }
}
