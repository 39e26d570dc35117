/*
 * Page life in the started app: spinner, main-frame error overlay and its button, the slow-load
 * hint, which links stay in the WebView, and back past the login page.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests below find views by their position in the activity's container: child 1 is the spinner,
 * child 2 is the TextView that holds both the error text and the slow-load hint, and child 3 is
 * the button under the error. Reordering those views breaks every assertion here.
 */
public class PageLifeTest extends AppTestBase {
    /**
     * Every method of this request gives a fixed answer: a top-level GET with a user gesture,
     * never a redirect, and no headers. Only the URL changes, so each call looks like a main-frame
     * navigation to that URL.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            // These tests use only this one host-lookup error. Which text the overlay shows
            // therefore depends only on whether online() was called before the failure.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static View child(MainActivity activity, int index) {
        return container(activity).getChildAt(index);
    }

    private static String errorText(MainActivity activity) {
        return ((TextView) child(activity, 2)).getText().toString();
    }

    /** Plays the WebView: the home load starts, then fails in the main frame. */
    private static void failHomeLoad(MainActivity activity) {
        WebView view = webView(activity);
        // The start is reported before the error, the order in which a WebView gives them. The
        // error is tied to HOME_URL in both calls.
        web(activity).getWebViewClient().onPageStarted(view, AppState.HOME_URL, null);
        web(activity).getWebViewClient().onReceivedError(view, mainFrame(AppState.HOME_URL), failure());
    }

    @Test
    public void spinnerHidesAndPortalLinksStayWhileOthersOpenOutside() {
        MainActivity activity = launch();
        // The spinner is visible right after launch. It stays visible until completeLoad reports
        // the page as finished.
        assertEquals(View.VISIBLE, child(activity, 1).getVisibility());
        completeLoad(activity);
        assertEquals(View.GONE, child(activity, 1).getVisibility());
        // The JavaScript bridge is checked only after the page load has completed.
        assertTrue(activity.isBridgeAllowed());

        WebViewClient client = web(activity).getWebViewClient();
        // A false result keeps a portal link (ORIGIN plus a path) inside the WebView. A true
        // result for the foreign URL means the client took the link, and the next line checks that
        // it was handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), mainFrame(AppState.ORIGIN + "/items/5")));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), mainFrame("https://example.org/doc")));
        assertEquals("https://example.org/doc", nextStarted(activity, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void mainFrameErrorShowsOfflineOrServerTextAndButtonLoadsHome() {
        MainActivity activity = launch();
        failHomeLoad(activity);
        // Without online() the host-lookup failure reads as no internet connection. After
        // online(), the same failure in the same activity reads as the server being unavailable.
        assertTrue(errorText(activity).startsWith("Нет подключения к интернету"));
        assertEquals(View.VISIBLE, child(activity, 3).getVisibility());

        online();
        failHomeLoad(activity);
        assertTrue(errorText(activity).startsWith("Сервер пока недоступен"));

        // The WebView first moves to another page, so getLastLoadedUrl can only equal HOME_URL if
        // the button itself loaded home.
        webView(activity).loadUrl(AppState.ORIGIN + "/items");
        child(activity, 3).performClick();
        assertEquals(AppState.HOME_URL, web(activity).getLastLoadedUrl());
        // The same click also hides the error text (child 2).
        assertEquals(View.GONE, child(activity, 2).getVisibility());
    }

    @Test
    public void slowLoadShowsHintAfterTwelveSeconds() {
        MainActivity activity = launch();
        web(activity).getWebViewClient().onPageStarted(webView(activity), AppState.HOME_URL, null);
        // idleFor advances the main looper's clock from onPageStarted. The hint is still hidden at
        // 11 s and visible one second later, which puts the delay above 11 s and at most 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, child(activity, 2).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, child(activity, 2).getVisibility());
        // The hint shares the error TextView, so only its text tells it apart from a load error.
        assertTrue(errorText(activity).startsWith("Страница загружается дольше обычного"));
    }

    @Test
    public void heartbeatMarksForegroundOnlyWhileResumed() {
        // This overload returns the controller, so the test can pause the activity. The foreground
        // flag is true while the activity is resumed and false once it is paused.
        ActivityController<MainActivity> controller = launch(new Intent(context, MainActivity.class));
        assertTrue(AppState.isAppForeground(context));
        controller.pause();
        assertFalse(AppState.isAppForeground(context));
    }

    @Test
    public void backFromPageAfterLoginSendsTaskBackForSignedInUser() {
        // The identity is set before launch, so the activity starts with a signed-in user.
        AppState.updateIdentity(context, "7", "s7");
        MainActivity activity = launch();
        // The history ends with login and then items, and canGoBack is true, so going back would
        // land on the login page. For a signed-in user, back instead moves the task to the
        // background.
        web(activity).pushEntryToHistory(AppState.ORIGIN + "/login");
        web(activity).pushEntryToHistory(AppState.ORIGIN + "/items");
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
