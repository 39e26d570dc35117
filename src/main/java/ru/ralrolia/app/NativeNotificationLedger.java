/*
 * Remembers which local notifications were already shown, so a polled item, a "connection
 * restored" or a "rejected" notice is shown once even when the same range is fetched again. The
 * keys live in the app's preferences, so they survive a new process, and only the newest few
 * hundred are kept. One class lock serialises the receiver's and the job's threads.
 */
package ru.ralrolia.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;

final class NativeNotificationLedger {
    private static final String KEY_SHOWN = "native_notification_ledger";
    private static final int MAX_KEYS = 300;

    private NativeNotificationLedger() {
    }

    /**
     * Returns true and records the key the first time it is seen, false for a key already
     * recorded. An empty key is replaced by one made from title, body and url.
     */
    public static synchronized boolean markIfNew(
            Context context,
            String key,
            String title,
            String body,
            String url
    ) {
        String ledgerKey = key == null || key.isEmpty()
                ? "content-" + UUID.nameUUIDFromBytes((title + '\n' + body + '\n' + url)
                        .getBytes(StandardCharsets.UTF_8))
                : key;
        JSONArray shown;
        try {
            shown = new JSONArray(AppState.prefs(context).getString(KEY_SHOWN, "[]"));
        } catch (Exception ignored) {
            shown = new JSONArray();
        }
        for (int i = 0; i < shown.length(); i++) {
            if (ledgerKey.equals(shown.optString(i))) return false;
        }
        shown.put(ledgerKey);
        // Keeps the newest MAX_KEYS entries, dropping the oldest first.
        JSONArray bounded = new JSONArray();
        for (int i = Math.max(0, shown.length() - MAX_KEYS); i < shown.length(); i++) {
            bounded.put(shown.optString(i));
        }
        AppState.prefs(context).edit().putString(KEY_SHOWN, bounded.toString()).apply();
        return true;
    }
}
