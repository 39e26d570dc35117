/*
 * Identity after each internal page: the meta-tag answer, the session cookie kept for background
 * work, the push registration, and the login page's session status.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import portal.PortalStandIn;

public class IdentityTest extends AppTestBase {
    /** Plays the login page: it loads, and its script answers the session status it fetched. */
    private static void loginPageAnswers(MainActivity activity, String status) {
        // Plays the page's side of the login check: the load finishes, the generation number is
        // taken from the script the app evaluated, and the status is sent back with that number;
        // idle() lets the bridge's main-thread work run.
        webView(activity).loadUrl(AppState.ORIGIN + "/login");
        completeLoad(activity);
        // The regex captures the first integer argument of confirmLoginState, which is the
        // generation this page's answer has to carry to be accepted.
        Matcher generation = Pattern.compile("confirmLoginState\\((\\d+),")
                .matcher(web(activity).getLastEvaluatedJavascript());
        assertTrue(generation.find());
        ((MainActivity.AndroidSessionStateBridge) web(activity).getJavascriptInterface("AndroidSessionState"))
                .confirmLoginState(Integer.parseInt(generation.group(1)), status);
        idle();
    }

    @Test
    public void pageIdentityStoresUserSessionCookieAndRegistersPush() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        MainActivity activity = signedIn(alice);
        // signedIn leaves the user id, session id, cookie and CSRF token stored in prefs, clears
        // the WebView history and registers a push token with the portal.
        assertEquals(alice.userId, AppState.userId(context));
        assertEquals(alice.id, AppState.sessionId(context));
        assertEquals(alice.cookie(), AppState.sessionCookie(context));
        assertEquals(alice.csrf, AppState.prefs(context).getString(AppState.KEY_CSRF, ""));
        assertTrue(web(activity).wasClearHistoryCalled());
        assertNotNull(portal.pushToken(alice.userId));
        assertTrue(AppState.prefs(context).getBoolean(AppState.KEY_FCM_ACTIVE, false));

        // An unauthenticated login status followed by a home page whose identity answer is null
        // ends with push marked inactive; joinWorkers waits for the background work before the
        // flag is read.
        loginPageAnswers(activity, "{\"authenticated\":false}");
        webView(activity).loadUrl(AppState.HOME_URL);
        completeLoad(activity);
        answerIdentity(activity, null);
        joinWorkers();
        assertFalse(AppState.prefs(context).getBoolean(AppState.KEY_FCM_ACTIVE, true));
    }

    @Test
    public void newUserRemovesOtherUsersOfflineContent() throws Exception {
        // Offline content stored under the directory of user 99 is deleted when alice signs in.
        File other = new File(context.getFilesDir(), "offline/content/99/chat.json");
        other.getParentFile().mkdirs();
        assertTrue(other.createNewFile());
        signedIn(portal.signIn("alice"));
        assertFalse(other.exists());
    }

    @Test
    public void loginStatusGoesHomeOrForgetsEverythingAndOldAnswersAreIgnored() throws Exception {
        MainActivity activity = signedIn(portal.signIn("alice"));
        ((MainActivity.AndroidOfflineCatalogBridge) web(activity).getJavascriptInterface("AndroidOfflineCatalog"))
                .saveCatalog("[{\"id\":1,\"name\":\"Болт\"}]");
        File catalog = new File(context.getFilesDir(), "offline/warehouse_catalog.json");
        assertTrue(catalog.exists());

        loginPageAnswers(activity, "{\"authenticated\":true}");
        // An authenticated status from the login page sends the WebView to the home page.
        assertEquals(AppState.HOME_URL, web(activity).getLastLoadedUrl());

        webView(activity).loadUrl(AppState.ORIGIN + "/login");
        completeLoad(activity);
        ((MainActivity.AndroidSessionStateBridge) web(activity).getJavascriptInterface("AndroidSessionState"))
                .confirmLoginState(1, "{\"authenticated\":false}");
        idle();
        assertFalse(AppState.userId(context).isEmpty());

        // With the current generation, an unauthenticated status clears the user id and session id
        // and deletes the offline catalog.
        loginPageAnswers(activity, "{\"authenticated\":false}");
        assertEquals("", AppState.userId(context));
        assertEquals("", AppState.sessionId(context));
        assertFalse(catalog.exists());
    }
}
