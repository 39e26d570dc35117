/*
 * Shared setup for the tests: the device keystore stand-in is installed and the portal stand-in is
 * up for each test. Helpers play the system's and the page's part: launching MainActivity through
 * the manifest's launcher intent, completing a page load through the WebView's client callbacks,
 * answering the identity script, and waiting for the app's worker threads.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import devicekeystore.AndroidKeyStoreStandIn;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PortalStandIn portal;
    protected Context context;

    /** The release the portal offers the update check; none by default. */
    protected long portalReleaseCode() {
        return 0L;
    }

    @Before
    public void startPortal() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        portal = PortalStandIn.start(portalReleaseCode(), "1.1");
    }

    @After
    public void stopPortal() throws Exception {
        joinWorkers();
        portal.stop();
    }

    /** Starts MainActivity the way the launcher does, through create, start and resume. */
    protected ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch(launcher).get();
    }

    protected static FrameLayout container(MainActivity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static WebView webView(MainActivity activity) {
        return (WebView) container(activity).getChildAt(0);
    }

    protected static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** Plays the WebView: the last loaded URL starts, shows and finishes. */
    protected static void completeLoad(MainActivity activity) {
        WebView view = webView(activity);
        String url = web(activity).getLastLoadedUrl();
        web(activity).getWebViewClient().onPageStarted(view, url, null);
        web(activity).getWebViewClient().onPageCommitVisible(view, url);
        web(activity).getWebViewClient().onPageFinished(view, url);
    }

    /** Plays the identity script's answer, as evaluateJavascript hands it back (a JSON string). */
    protected static void answerIdentity(MainActivity activity, PortalStandIn.Session session) throws Exception {
        JSONObject identity = new JSONObject()
                .put("csrf", session == null ? JSONObject.NULL : session.csrf)
                .put("uid", session == null ? JSONObject.NULL : session.userId)
                .put("sid", session == null ? JSONObject.NULL : session.id)
                .put("role", "warehouse")
                .put("scope", session == null ? JSONObject.NULL : session.userId + ":warehouse:1");
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(identity.toString()));
    }

    /** Launches the app with the portal's session cookie and lets the home page report its user. */
    protected MainActivity signedIn(PortalStandIn.Session session) throws Exception {
        CookieManager.getInstance().setCookie(AppState.HOME_URL, session.cookie());
        MainActivity activity = launch();
        completeLoad(activity);
        answerIdentity(activity, session);
        joinWorkers();
        idle();
        return activity;
    }

    /** The next activity the app started with this action, skipping others (permission dialogs). */
    protected static Intent nextStarted(MainActivity activity, String action) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(started.getAction())) return started;
        }
        return null;
    }

    /**
     * Plays the permission dialog the app opened last: the user answers, the system records a
     * grant and hands the result back the way it does, through dispatchActivityResult.
     */
    protected static void answerPermissions(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Plays the system: the active network gains internet capability. */
    protected void online() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's worker threads (all named zip-sklad-...), running main-thread posts. */
    protected static void joinWorkers() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("zip-sklad-")) {
                    thread.join(20_000);
                    assertTrue(thread.getName() + " did not end", !thread.isAlive());
                }
            }
        }
        idle();
    }
}
