/*
 * AndroidBarcodeScanner through the started app, with the code-scanner stand-in playing the
 * camera: results, busy, empty and cancelled scans, and nothing on a page outside the portal.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import S0.c;

public class BarcodeScannerTest extends AppTestBase {
    /**
     * Looks up the object the app registered on its WebView under the JavaScript name
     * AndroidBarcodeScanner and casts it to the app's bridge type, so each test calls the bridge
     * just as the page's script would.
     */
    private static AndroidBarcodeScannerBridge scanner(MainActivity activity) {
        return (AndroidBarcodeScannerBridge) web(activity).getJavascriptInterface("AndroidBarcodeScanner");
    }

    /**
     * Scan events reach the page as evaluated JavaScript, and only the latest script is returned
     * here, so each check has to follow the step that produced its event before a later event
     * replaces it.
     */
    private static String event(MainActivity activity) {
        return web(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void scanReportsResultBusyEmptyAndCancelled() {
        MainActivity activity = launch();
        completeLoad(activity);
        idle();
        assertTrue(scanner(activity).isAvailable());

        c.showToCamera("4601234567893", 32);
        scanner(activity).scan("r1");
        // A second request while r1 is still open is refused as busy; running exactly two
        // main-looper tasks instead of idle() stops after the busy report for r2 and before r1's
        // result, so the two events can be checked one at a time.
        scanner(activity).scan("r2");
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(event(activity).contains("\"android-barcode-scan-error\",{detail:{\"requestId\":\"r2\",\"reason\":\"busy\"}}"));
        idle();
        // The format number reaches the page as the string "32" next to the value and the request
        // id it answers.
        assertTrue(event(activity).contains("\"android-barcode-scanned\",{detail:"
                + "{\"requestId\":\"r1\",\"value\":\"4601234567893\",\"format\":\"32\"}}"));

        // A value of only spaces is not passed on as a scan: the request ends with the reason
        // empty_result.
        c.showToCamera("   ", 32);
        scanner(activity).scan("r3");
        idle();
        assertTrue(event(activity).contains("{\"requestId\":\"r3\",\"reason\":\"empty_result\"}"));

        // No showToCamera call comes between r3 and r4, and r4 is expected to end as cancelled
        // rather than repeat an earlier value.
        scanner(activity).scan("r4");
        idle();
        assertTrue(event(activity).contains("\"android-barcode-scan-cancelled\",{detail:{\"requestId\":\"r4\"}}"));

        c.showToCamera("4601234567893", 32);
        // The same value and format that scan returned for r1 end as cancelled when requested
        // through scanQr.
        scanner(activity).scanQr("r5");
        idle();
        assertTrue(event(activity).contains("\"android-barcode-scan-cancelled\",{detail:{\"requestId\":\"r5\"}}"));
    }

    @Test
    public void pageOutsidePortalStartsAndReportsNothing() {
        MainActivity activity = launch();
        webView(activity).loadUrl("https://example.org/");
        completeLoad(activity);
        // The last script from before the scan is kept, so the final check proves the request on a
        // page of another host sent no event of any kind to the page.
        String before = event(activity);
        assertFalse(scanner(activity).isAvailable());
        c.showToCamera("QR-7", 256);
        scanner(activity).scanQr("r6");
        idle();
        assertEquals(before, event(activity));
    }
}
