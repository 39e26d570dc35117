/*
 * Holds the app's host constants and two private SharedPreferences files. The first keeps the
 * session cookie and the user and session identity; the second keeps a foreground deadline. URL
 * helpers decide whether a link belongs to the app's host and turn relative paths into absolute
 * ones. The session cookie is stored encrypted through SecureStore when possible. A plain fallback
 * key is used otherwise, and sessionCookie migrates that key when it reads it. Version helpers
 * read the package info and fall back to zero values when the lookup fails.
 */
package ru.ralrolia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

final class AppState {
    static final String HOME_URL = "https://inventory.example/";
    static final String HOST = "inventory.example";
    static final String KEY_CSRF = "fcm_csrf_token";
    static final String KEY_FCM_ACTIVE = "fcm_delivery_active";
    static final String ORIGIN = "https://inventory.example";
    static final String PREFS = "zip_sklad_session";
    static final String RUNTIME_PREFS = "zip_sklad_runtime";

    /**
     * At most one of these two keys holds the cookie at a time, because saveSessionCookie always
     * removes the other one.
     */
    private static final String KEY_COOKIE_ENC = "session_cookie_enc";
    private static final String KEY_COOKIE_LEGACY = "session_cookie";
    private static final String KEY_FOREGROUND_UNTIL = "foreground_until";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_USER_ID = "user_id";

    private AppState() {
    }

    /**
     * Uses the application context, so the same preferences file is reached from any activity or
     * service context.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences runtime(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isInternalUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        // A path with one leading slash is relative to the app's own origin; two slashes start a
        // scheme-relative URL and are rejected here.
        if (value.startsWith("/")) return !value.startsWith("//");
        return isInternalUrl(Uri.parse(value));
    }

    public static boolean isInternalUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null
            ? ""
            : uri.getScheme().toLowerCase(Locale.ROOT);

        String host = uri.getHost() == null
            ? ""
            : uri.getHost().toLowerCase(Locale.ROOT);

        // Accepts http or https with either the exact host or a subdomain of it. The leading dot
        // in the suffix check stops a host that merely ends in the same letters, without a dot,
        // from matching.
        return ("https".equals(scheme) || "http".equals(scheme))
            && (host.equals(HOST) || host.endsWith("." + HOST));
    }

    /**
     * Turns a relative path into an absolute URL without validating it: /items/5 becomes the
     * origin followed by /items/5. Empty input gives the home URL, and anything else, including
     * values starting with //, is returned unchanged.
     */
    public static String normalizeInternalUrl(String value) {
        if (value == null || value.isEmpty()) {
            return HOME_URL;
        }

        if (value.startsWith("/")
            && !value.startsWith("//")) {
            return ORIGIN + value;
        }

        return value;
    }

    public static void saveSessionCookie(
        Context context,
        String cookie
    ) {
        SharedPreferences.Editor editor =
            prefs(context).edit();

        // A blank cookie clears both keys, so sessionCookie then returns an empty string.
        if (cookie == null || cookie.trim().isEmpty()) {
            editor.remove(KEY_COOKIE_ENC)
                .remove(KEY_COOKIE_LEGACY)
                .apply();
            return;
        }

        String encrypted =
            SecureStore.encrypt(cookie);

        // A null result from encrypt means encryption failed; the cookie is then kept in plain
        // form under the legacy key so the session is not lost.
        if (encrypted != null) {
            editor.putString(
                KEY_COOKIE_ENC,
                encrypted
            ).remove(KEY_COOKIE_LEGACY);
        } else {
            editor.putString(
                KEY_COOKIE_LEGACY,
                cookie
            ).remove(KEY_COOKIE_ENC);
        }

        editor.apply();
    }

    public static String sessionCookie(
        Context context
    ) {
        SharedPreferences sharedPreferences =
            prefs(context);

        String encrypted = sharedPreferences
            .getString(KEY_COOKIE_ENC, "");

        if (encrypted != null
            && !encrypted.isEmpty()) {
            String value =
                SecureStore.decrypt(encrypted);

            // If the stored value cannot be decrypted, the caller gets an empty string, and the
            // legacy key is not consulted.
            return value != null ? value : "";
        }

        String legacy = sharedPreferences
            .getString(KEY_COOKIE_LEGACY, "");

        if (legacy != null && !legacy.isEmpty()) {
            // A plain value found under the legacy key is rewritten through saveSessionCookie,
            // which encrypts it when possible and deletes the plain copy.
            saveSessionCookie(context, legacy);
            return legacy;
        }

        return "";
    }

    public static void updateIdentity(
        Context context,
        String userId,
        String sessionId
    ) {
        // Both values are trimmed and nulls become empty strings, so the getters below never
        // return null.
        String safeUserId =
            userId == null ? "" : userId.trim();

        String safeSessionId =
            sessionId == null ? "" : sessionId.trim();

        prefs(context).edit()
            .putString(KEY_USER_ID, safeUserId)
            .putString(
                KEY_SESSION_ID,
                safeSessionId
            )
            .apply();
    }

    public static String userId(Context context) {
        String value = prefs(context)
            .getString(KEY_USER_ID, "");

        return value == null ? "" : value;
    }

    public static String sessionId(Context context) {
        String value = prefs(context)
            .getString(KEY_SESSION_ID, "");

        return value == null ? "" : value;
    }

    public static void setForegroundUntil(
        Context context,
        long untilMillis
    ) {
        // Stores an absolute deadline in epoch milliseconds, which isAppForeground compares with
        // the current clock.
        runtime(context).edit()
            .putLong(
                KEY_FOREGROUND_UNTIL,
                untilMillis
            )
            .apply();
    }

    public static boolean isAppForeground(
        Context context
    ) {
        // With no stored deadline, the default 0 is always in the past, so the app counts as not
        // in the foreground.
        return runtime(context)
            .getLong(KEY_FOREGROUND_UNTIL, 0)
            > System.currentTimeMillis();
    }

    public static String appUserAgentToken(
        Context context
    ) {
        // versionName never returns null, so the token always has a suffix, at worst "0".
        return "ZIP-Sklad-App/"
            + versionName(context);
    }

    public static long versionCode(
        Context context
    ) {
        try {
            PackageInfo packageInfo =
                context.getPackageManager()
                    .getPackageInfo(
                        context.getPackageName(),
                        0
                    );

            // From API 28 the long version code is read; older releases use the int field.
            return Build.VERSION.SDK_INT >= 28
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        } catch (Exception ignored) {
            // Any lookup failure yields 0.
            return 0L;
        }
    }

    public static String versionName(Context context) {
        try {
            String value = context.getPackageManager()
                .getPackageInfo(
                    context.getPackageName(),
                    0
                ).versionName;

            return value == null ? "0" : value;
        } catch (Exception ignored) {
            return "0";
        }
    }
}
