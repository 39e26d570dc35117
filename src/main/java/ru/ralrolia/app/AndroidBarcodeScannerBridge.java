/*
 * Exposes barcode scanning to JavaScript running in the WebView. scan and scanQr queue startScan
 * on the main thread, which builds a scanner task and registers success, failure and cancel
 * listeners. Each listener clears the shared scanning flag and calls dispatch, which fires a
 * window CustomEvent carrying the request id plus a value, format or reason. Only one scan may be
 * outstanding at a time. Every entry point, and dispatch itself, first asks the activity whether
 * the bridge is allowed, so nothing starts or is reported when it is not.
 */
package ru.ralrolia.app;

import M.e_2;
import M.f_2;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import d0.d6;

import java.util.concurrent.Executor;

import org.json.JSONObject;

final class AndroidBarcodeScannerBridge {
    /**
     * Event type names passed to CustomEvent by dispatch; each event carries the caller's request
     * id in detail.requestId.
     */
    private static final String EVENT_CANCEL = "android-barcode-scan-cancelled";
    private static final String EVENT_ERROR = "android-barcode-scan-error";
    private static final String EVENT_RESULT = "android-barcode-scanned";

    /**
     * Bound to the main looper: WebView calls JavascriptInterface methods on a background thread,
     * so scans are started through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MainActivity activity;
    private final WebView webView;
    /**
     * True from the moment a scan task is created until one of its listeners runs or task creation
     * throws; a second request in that window is answered with a busy error.
     */
    private boolean scanning;

    public AndroidBarcodeScannerBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        if (!activity.isBridgeAllowed()) {
            return false;
        }
        try {
            // Scanning counts as available only when this call returns zero; any exception is
            // treated as unavailable.
            return e_2.e.c(activity, f_2.a) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void scan(String requestId) {
        if (!activity.isBridgeAllowed()) {
            return;
        }
        // A null id becomes an empty string, so every event still carries a requestId.
        String id = requestId == null ? "" : requestId;
        mainHandler.post(() -> startScan(id, false));
    }

    @JavascriptInterface
    public void scanQr(String requestId) {
        if (!activity.isBridgeAllowed()) {
            return;
        }
        String id = requestId == null ? "" : requestId;
        mainHandler.post(() -> startScan(id, true));
    }

    private void startScan(String requestId, boolean qrOnly) {

        if (scanning) {
            dispatch(EVENT_ERROR, requestId,
                null, "busy");
            return;
        }

        scanning = true;

        // scanQr passes 256 to the options, while plain scan passes 0.
        int format = qrOnly
            ? 256
            : 0;

        try {
            R0.a_2 options =
                new R0.a_2(format);

            Task<Q0.a_2> task =
                new S0.c(activity, options).b();

            Executor executor = TaskExecutors.MAIN_THREAD;

            // Every outcome listener resets scanning before dispatching, which frees the scanner
            // for the next request.
            task.addOnSuccessListener(
                executor,
                result -> handleScanResult(requestId, result)
            );

            task.addOnFailureListener(
                executor,
                error -> handleScanError(requestId, error)
            );

            task.addOnCanceledListener(
                executor,
                () -> handleScanCancelled(requestId)
            );
        } catch (Exception e) {
            // If building the task or registering listeners throws, no listener will run, so the
            // flag is cleared here and the page gets reason unavailable.
            scanning = false;
            dispatch(
                EVENT_ERROR,
                requestId,
                null,
                "unavailable"
            );
        }
    }

    private void handleScanResult(
        String requestId,
        Q0.a_2 result
    ) {

        scanning = false;

        String value = result == null
            ? null
            : ((d6) result.a.d).c;

        // A null, empty or whitespace-only value is reported as an error with reason empty_result,
        // not as a scan result.
        if (value == null || value.trim().isEmpty()) {
            dispatch(
                EVENT_ERROR,
                requestId,
                null,
                "empty_result"
            );
            return;
        }

        int rawFormat =
            ((d6) result.a.d).a;

        // Zero and codes above 4096 count as an unknown format (-1).
        int nativeFormat =
            rawFormat <= 4096 && rawFormat != 0
                ? rawFormat
                : -1;

        // Known codes are sent as their decimal string; for example, a raw code of 1 becomes "1".
        String format =
            nativeFormat == -1
                ? "unknown"
                : Integer.toString(nativeFormat);

        dispatch(
            EVENT_RESULT,
            requestId,
            value,
            format
        );
    }

    private void handleScanCancelled(
        String requestId
    ) {
        scanning = false;

        dispatch(
            EVENT_CANCEL,
            requestId,
            null,
            null
        );
    }

    private void handleScanError(
        String requestId,
        Exception error
    ) {
        scanning = false;
        // The reason is the exception's simple class name, so the page sees a short type name and
        // never the message.
        dispatch(
            EVENT_ERROR,
            requestId,
            null,
            error == null
                ? "unavailable"
                : error.getClass().getSimpleName()
        );
    }

    private void dispatch(
        String type,
        String requestId,
        String value,
        String extra
    ) {
        // The bridge permission is checked again at delivery time, so a result arriving after it
        // was withdrawn is dropped without notice.
        if (webView == null || !activity.isBridgeAllowed()) {
            return;
        }

        try {
            JSONObject detail = new JSONObject();
            detail.put(
                "requestId",
                requestId == null ? "" : requestId
            );

            if (value != null) {
                detail.put("value", value);
            }

            if (extra != null) {
                // extra is stored under format for result events and under reason for error
                // events; cancel events pass none.
                detail.put(
                    EVENT_RESULT.equals(type)
                        ? "format"
                        : "reason",
                    extra
                );
            }

            // The type is quoted with JSONObject.quote and the detail is inserted as an object
            // literal, e.g. {"requestId":"r1","value":"123","format":"unknown"}, so the values
            // reach the script as JSON literals rather than raw text.
            String script =
                "(function(){window.dispatchEvent("
                    + "new CustomEvent("
                    + JSONObject.quote(type)
                    + ",{detail:"
                    + detail
                    + "}));})();";

            // The result callback is null because nothing is returned; any failure while building
            // or evaluating the script is swallowed.
            webView.evaluateJavascript(
                script,
                null
            );
        } catch (Exception ignored) {
        }
    }
}
