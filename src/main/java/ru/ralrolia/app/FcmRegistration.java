/*
 * Keeps the push registration in step with the signed-in user. The page's CSRF token and the push
 * token are stored in the app's preferences, then the token is posted to the portal off the main
 * thread. While the portal holds it (AppState.KEY_FCM_ACTIVE) background polling stays off; with
 * no user signed in, or on any failed answer, the flag goes false and polling takes over again.
 */
package ru.ralrolia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class FcmRegistration {
    private static final String KEY_TOKEN = "fcm_token";
    /** "userId:token" of the registration the portal accepted last. */
    private static final String KEY_REGISTERED = "fcm_registered";

    private FcmRegistration() {
    }

    public static void saveToken(Context context, String token) {
        AppState.prefs(context).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
        syncAsync(context);
    }

    /** An empty token is kept as empty, so offline sends then leave their own field as it is. */
    public static void updateCsrfAndSync(Context context, String csrfToken) {
        AppState.prefs(context).edit()
                .putString(AppState.KEY_CSRF, csrfToken == null ? "" : csrfToken)
                .apply();
        syncAsync(context);
    }

    private static void syncAsync(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> sync(app), "zip-sklad-push-token").start();
    }

    /**
     * Serialised, so the CSRF and token updates of one page never post twice at once. Without a
     * cookie, CSRF token or push token for a signed-in user there is nothing to send yet.
     */
    private static synchronized void sync(Context context) {
        SharedPreferences prefs = AppState.prefs(context);
        String userId = AppState.userId(context);
        if (userId.isEmpty()) {
            prefs.edit().putBoolean(AppState.KEY_FCM_ACTIVE, false).remove(KEY_REGISTERED).apply();
            return;
        }
        String cookie = AppState.sessionCookie(context);
        String csrf = prefs.getString(AppState.KEY_CSRF, "");
        String token = prefs.getString(KEY_TOKEN, "");
        if (cookie.isEmpty() || csrf.isEmpty() || token.isEmpty()) return;
        String registration = userId + ":" + token;
        if (registration.equals(prefs.getString(KEY_REGISTERED, ""))
                && prefs.getBoolean(AppState.KEY_FCM_ACTIVE, false)) return;
        boolean active = register(context, cookie, csrf, token);
        prefs.edit()
                .putBoolean(AppState.KEY_FCM_ACTIVE, active)
                .putString(KEY_REGISTERED, active ? registration : "")
                .apply();
    }

    /** True only for a 2xx answer whose status is "ok". */
    private static boolean register(Context context, String cookie, String csrf, String token) {
        HttpURLConnection connection = null;
        try {
            byte[] form = ("token=" + URLEncoder.encode(token, "UTF-8")
                    + "&platform=android&csrf_token=" + URLEncoder.encode(csrf, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(AppState.ORIGIN + "/api/mobile/push-token")
                    .openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", AppState.appUserAgentToken(context) + " push");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return false;
            return "ok".equals(new JSONObject(NotificationPollReceiver.readAll(connection.getInputStream()))
                    .optString("status"));
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
