/*
 * Runs the app's background work: it uploads queued offline operations to the server and, when
 * push delivery is off and the app is in the background, polls for server notifications and shows
 * them as local notifications. onReceive first refreshes or cancels a JobScheduler job that
 * depends on network, then runs poll on a worker thread; runNow runs the same pass synchronously
 * and returns a summary. poll drains the offline queue first, posting each item as multipart form
 * data and mapping each response through classify, then hands all results to
 * OfflineQueueStore.applyResults in one call. State is shared through AppState preferences: the
 * retry failure counter, the notification cursor and its owner, the cached CSRF token and the flag
 * that push delivery is active.
 */
package ru.ralrolia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationPollReceiver extends BroadcastReceiver {
    /**
     * Fixed job id, so each schedule call replaces the pending job instead of adding one, and
     * cancelNetworkJob removes that same job.
     */
    private static final int NETWORK_JOB_ID = 8128;
    /**
     * First retry delay is 30 s; the delay doubles per failure and is capped at one hour by
     * MAX_RETRY_MS.
     */
    private static final long BASE_RETRY_MS = 30_000L;
    private static final long MAX_RETRY_MS = 60L * 60L * 1000L;

    /**
     * Highest notification id already handled. A missing value means no baseline has been taken
     * yet for the current owner.
     */
    private static final String KEY_LAST_ID = "background_notification_id";
    /**
     * Holds "user:session", for example "42:abc". Any change to it resets the cursor.
     */
    private static final String KEY_CURSOR_OWNER = "background_notification_owner";
    /**
     * Holds only the user part. Existing notifications are cleared only when this value changes,
     * not when just the session changes.
     */
    private static final String KEY_CURSOR_USER = "background_notification_user";
    /**
     * Count of consecutive retry schedules. schedule(context, true) increments it and resetBackoff
     * clears it.
     */
    private static final String KEY_FAILURES = "offline_sync_failures";
    private static final String CHANNEL_ID = "zip_sklad_general";

    /**
     * Non-retry scheduling: the job runs as soon as network is available, with no backoff delay.
     */
    public static void schedule(Context context) { schedule(context, false); }

    /**
     * The job is kept only while the current user has sendable queued items and a session cookie
     * exists. Otherwise any pending job is cancelled, so it never starts with nothing to send or
     * with no session.
     */
    public static void schedule(Context context, boolean retry) {
        Context appContext = context.getApplicationContext();
        boolean hasOffline = OfflineQueueStore.hasSendableItems(
                appContext,
                AppState.userId(appContext)
        );
        if (!hasOffline || AppState.sessionCookie(appContext).isEmpty()) {
            cancelNetworkJob(appContext);
            return;
        }

        long delay = 0L;
        if (retry) {
            // Экспоненциальная пауза: счётчик неудач хранится в настройках.
            SharedPreferences prefs = AppState.prefs(appContext);
            // The counter is incremented and capped at 10, then saved before the delay is
            // computed. Each retry call therefore advances the backoff even if the job never runs.
            int failures = Math.min(prefs.getInt(KEY_FAILURES, 0) + 1, 10);
            prefs.edit().putInt(KEY_FAILURES, failures).apply();
            // Traced values: failure 1 gives a multiplier of 1 and a 30 s delay, failure 3 gives 4
            // and 120 s, failure 7 gives 64 and 32 min. From failure 8 on, the multiplier stays at
            // 128, giving 3,840,000 ms, which the next line clamps to 3,600,000 ms.
            long multiplier = 1L << Math.min(failures - 1, 7);
            delay = Math.min(BASE_RETRY_MS * multiplier, MAX_RETRY_MS);
        }
        scheduleNetworkJob(appContext, delay);
    }

    public static void resetBackoff(Context context) {
        AppState.prefs(context).edit().remove(KEY_FAILURES).apply();
    }

    /**
     * Builds a persisted job for OfflineSyncJobService. It waits at least delayMillis and needs
     * some network before it runs. The exponential backoff criteria are used by the system only
     * when the job asks to be rescheduled.
     */
    private static void scheduleNetworkJob(Context context, long delayMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If the scheduler service is not available, nothing is scheduled and no error is
        // reported.
        if (scheduler == null) return;

        JobInfo job = new JobInfo.Builder(
                NETWORK_JOB_ID,
                new ComponentName(context, OfflineSyncJobService.class)
        )
                // Задача запускается только при наличии сети.
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(0L, delayMillis))
                .setBackoffCriteria(BASE_RETRY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    private static void cancelNetworkJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(NETWORK_JOB_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The job is always refreshed first, so boot and every other trigger leave the job
        // consistent with the queue and the session.
        Context app = context.getApplicationContext();
        schedule(app);
        // On boot the receiver only schedules the job; no network work runs from the boot
        // broadcast.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult must be
        // finished exactly once, which pollAndFinish guarantees.
        final PendingResult result = goAsync();
        new Thread(() -> pollAndFinish(app, result), "zip-sklad-notification-poll").start();
    }

    private static void pollAndFinish(Context context, PendingResult result) {
        // finish runs in finally, so the broadcast is released even when poll throws.
        try { poll(context); }
        finally { result.finish(); }
    }

    /**
     * Immutable summary of one sync pass, built only by runNow for callers that run the sync
     * themselves.
     */
    public static final class SyncRunResult {
        final int syncedCount;
        final boolean hadFailures;
        final boolean hasPendingItems;
        final boolean fcmActive;
        final boolean appForeground;
        final int rejectedCount;
        final String rejectReason;

        public SyncRunResult(
                int syncedCount,
                boolean hadFailures,
                boolean hasPendingItems,
                boolean fcmActive,
                boolean appForeground,
                int rejectedCount,
                String rejectReason
        ) {
            this.syncedCount = syncedCount;
            this.hadFailures = hadFailures;
            this.hasPendingItems = hasPendingItems;
            this.fcmActive = fcmActive;
            this.appForeground = appForeground;
            this.rejectedCount = rejectedCount;
            // A null reason is stored as an empty string, so readers can test isEmpty without a
            // null check.
            this.rejectReason = rejectReason == null ? "" : rejectReason;
        }
    }

    /** Выполняет синхронизацию в текущем потоке и возвращает её итог. */
    public static SyncRunResult runNow(Context context) {
        // hadFailures is true both for counted failures and for a required login. hasPendingItems
        // is read again after the pass, so it reflects what is still left in the queue.
        Context app = context.getApplicationContext();
        SyncCounts counts = poll(app);
        return new SyncRunResult(
                counts.sent,
                counts.failed > 0 || counts.authRequired,
                OfflineQueueStore.hasSendableItems(app, AppState.userId(app)),
                AppState.prefs(app).getBoolean(AppState.KEY_FCM_ACTIVE, false),
                AppState.isAppForeground(app),
                counts.rejected,
                counts.rejectReason
        );
    }

    /**
     * Mutable tally filled in while poll runs. The private constructor means only this class
     * creates it, one per pass.
     */
    public static final class SyncCounts {
        int sent;
        int failed;
        boolean authRequired;
        int rejected;
        String rejectReason = "";

        private SyncCounts() {}
    }

    /**
     * An empty cookie returns all-zero counts without touching the network. The offline queue is
     * always handled before notifications. Notification polling is skipped while the app is in the
     * foreground or push delivery is marked active.
     */
    private static SyncCounts poll(Context context) {
        SyncCounts counts = new SyncCounts();
        String cookie = AppState.sessionCookie(context);
        if (cookie.isEmpty()) return counts;
        syncOfflineQueue(context, cookie, counts);
        SharedPreferences prefs = AppState.prefs(context);
        if (AppState.isAppForeground(context) || prefs.getBoolean(AppState.KEY_FCM_ACTIVE, false)) return counts;
        pollNotifications(context, prefs, cookie);
        return counts;
    }

    private static void pollNotifications(
            Context context,
            SharedPreferences prefs,
            String cookie
    ) {
        // Курсор уведомлений привязан к паре пользователь + сессия.
        String ownerUser = AppState.userId(context);
        String ownerSession = AppState.sessionId(context);
        String owner = ownerUser + ':' + ownerSession;
        // A new user or session drops the stored cursor, so the next step takes a fresh baseline
        // instead of using another account's ids.
        if (!owner.equals(prefs.getString(KEY_CURSOR_OWNER, ""))) {
            // The stored user defaults to the current one, so the first run ever clears nothing.
            // Only a different stored user triggers cancelAll.
            if (!ownerUser.equals(prefs.getString(KEY_CURSOR_USER, ownerUser))) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.cancelAll();
            }
            prefs.edit()
                    .remove(KEY_LAST_ID)
                    .putString(KEY_CURSOR_OWNER, owner)
                    .putString(KEY_CURSOR_USER, ownerUser)
                    .apply();
        }
        // With no cursor, this run only records the newest server id as the baseline and shows
        // nothing, so older notifications are not replayed. If fetching fails (-1), nothing is
        // stored and the next poll tries again.
        long sinceId = prefs.getLong(KEY_LAST_ID, -1L);
        if (sinceId < 0L) {
            long baseline = fetchLatestNotificationId(context, cookie);
            if (baseline >= 0L) prefs.edit().putLong(KEY_LAST_ID, baseline).apply();
            return;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppState.ORIGIN + "/api/notifications/poll?since_id=" + sinceId);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so a redirect, for example to a login page, shows up as
            // a non-200 code and ends the poll.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", AppState.appUserAgentToken(context) + " background");
            // Any non-200 answer leaves the cursor unchanged, so the same since_id is requested
            // next time.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JSONObject data = new JSONObject(readAll(connection.getInputStream()));
            // A missing max_id keeps the old cursor.
            long maxId = data.optLong("max_id", sinceId);
            JSONArray items = data.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) showNotification(context, item);
                }
            }
            // Math.max keeps the cursor from moving backwards. For example, sinceId 50 with max_id
            // 40 stays at 50, while max_id 57 moves it to 57. The cursor is written only after
            // every item was handed to showNotification.
            prefs.edit().putLong(KEY_LAST_ID, Math.max(sinceId, maxId)).apply();
        } catch (Exception ignored) {
        } finally {
            // Any exception skips the cursor update. The next poll then asks for the same range
            // again, and the ledger in showNotification filters out what was already shown.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns -1 on any failure or non-200 answer. It returns 0 when the server lists no items or
     * the first item has no id, and otherwise the id of the newest item. A result of 0 still
     * counts as a valid baseline.
     */
    private static long fetchLatestNotificationId(Context context, String cookie) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppState.ORIGIN + "/api/notifications/recent?limit=1");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", AppState.appUserAgentToken(context) + " background");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return -1L;
            JSONObject data = new JSONObject(readAll(connection.getInputStream()));
            JSONArray items = data.optJSONArray("items");
            JSONObject first = items == null || items.length() == 0
                    ? null : items.optJSONObject(0);
            return first == null ? 0L : first.optLong("id", 0L);
        } catch (Exception ignored) {
            return -1L;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends queue items strictly in queue order. It skips items that cannot be sent as the current
     * user and items already marked rejected. Results are collected in a LinkedHashMap keyed by
     * itemKey, which keeps the send order, and are applied together after the loop.
     */
    private static void syncOfflineQueue(
            Context context,
            String cookie,
            SyncCounts counts
    ) {
        String ownerUser = AppState.userId(context);
        JSONArray queue = OfflineQueueStore.read(context);
        if (queue.length() == 0) return;
        SharedPreferences prefs = AppState.prefs(context);
        // The cached CSRF token may be empty. In that case postOfflineItem simply leaves any
        // stored csrf_token field as it was.
        String csrf = prefs.getString(AppState.KEY_CSRF, "");
        // After a CSRF refresh this cookie may hold merged Set-Cookie values, and it is used for
        // all remaining items in this pass.
        String currentCookie = cookie;
        Map<String, OfflineQueueStore.SendResult> results =
                new LinkedHashMap<>();

        // Операции отправляются строго по очереди.
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            // Skipped items get no entry in results, so applyResults leaves them as they are.
            if (item == null || !OfflineQueueStore.canSendAs(item, ownerUser)) continue;
                if (OfflineQueueStore.isRejected(item)) continue;
                OfflineQueueStore.SendResult result =
                        postOfflineItem(context, item, currentCookie, csrf);
                // Kind 5 means the CSRF token must be refreshed. The token is refreshed once and
                // the same item is posted again. If the refresh fails or the server still answers
                // 5, the result becomes kind 3, to retry later, and keeps the server message.
                if (result.kind == OfflineQueueStore.SendResult.CSRF) {
                    String[] refreshed = fetchCsrfToken(context, currentCookie, ownerUser);
                    if (refreshed != null) {
                        csrf = refreshed[0];
                        currentCookie = refreshed[1];
                        prefs.edit().putString(AppState.KEY_CSRF, csrf).apply();
                        result = postOfflineItem(context, item, currentCookie, csrf);
                    }
                    if (result.kind == OfflineQueueStore.SendResult.CSRF) {
                        result = new OfflineQueueStore.SendResult(
                                OfflineQueueStore.SendResult.RETRY,
                                result.message,
                                null,
                                false
                        );
                    }
                }
                // A partial result carries the original item, so applyResults can act on the
                // rejected positions.
                if (result.kind == OfflineQueueStore.SendResult.PARTIAL) result.item = item;
                results.put(OfflineQueueStore.itemKey(item), result);
                // A login requirement stops the pass. Items after this one get no result and stay
                // queued.
                if (result.kind == OfflineQueueStore.SendResult.AUTH) {
                    counts.authRequired = true;
                    break;
                }
                // No access stops the pass too. Its message becomes the reject reason and takes
                // precedence over the summary's first reason below.
                if (result.kind == OfflineQueueStore.SendResult.PERMISSION) {
                    counts.failed++;
                    counts.rejectReason = result.message;
                    break;
                }
                // A retry-later result counts as a failure. Only a network error ends the pass;
                // other retry-later results go on with the next item.
                if (result.kind == OfflineQueueStore.SendResult.RETRY) {
                    counts.failed++;
                    if (result.networkError) break;
                }
        }
        // Results are applied even when the loop stopped early, so outcomes gathered before the
        // break are still stored.
        OfflineQueueStore.ApplySummary summary =
                OfflineQueueStore.applyResults(context, results);
        // sent and rejected are not added in this case, so the pass reports only failures.
        if (summary.storageFailure) {
            // Результаты не сохранены: засчитываем запуск как неудачный.
            counts.failed++;
            return;
        }
        counts.sent += summary.sent;
        // Partially applied operations are counted as rejected, because some of their positions
        // were refused.
        counts.rejected += summary.rejected + summary.partial;
        if (counts.rejectReason.isEmpty()) {
            counts.rejectReason = summary.firstReason;
        }
        // Backoff restarts from 30 s only when at least one item actually went through.
        if (summary.sent > 0) resetBackoff(context);
    }

    /**
     * Does nothing for a count of zero or less. The ledger key includes the queue revision, so
     * each revision produces at most one "connection restored" notification.
     */
    public static void showOfflineSyncNotification(Context context, int syncedCount) {
        if (syncedCount <= 0) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        long revision = OfflineQueueStore.revision(context);
        String body = "Отправлено из офлайн-очереди: " + syncedCount;
        // Ledger не даёт показать одно и то же уведомление повторно.
        if (!NativeNotificationLedger.markIfNew(
                context,
                "offline-sync-" + revision,
                "Связь восстановлена",
                body,
                "/pwa/history"
        )) return;
        ensureChannel(manager);
        // The mask keeps the low 31 bits, so the id is never negative. For example, revision 5
        // gives id 5.
        int id = (int) (revision & 0x7fffffffL);
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_NOTIFICATION_URL, AppState.ORIGIN + "/pwa/history");
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of a matching one.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, builder(context)
                .setContentTitle("Связь восстановлена")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_STATUS)
                .build());
    }

    /**
     * The title is singular for one rejected operation and shows the count otherwise. The ledger
     * key uses the same revision scheme as the sync notification, under a different prefix.
     */
    public static void showOfflineRejectedNotification(
            Context context,
            int rejectedCount,
            String firstReason
    ) {
        if (rejectedCount <= 0) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        long revision = OfflineQueueStore.revision(context);
        String title = rejectedCount == 1
                ? "Операция не принята сервером"
                : "Не принято сервером операций: " + rejectedCount;
        // A leading cross mark and the whitespace after it are removed from the server reason. For
        // example, "❌ Нет остатка" becomes "Нет остатка". An empty or null reason is replaced by a
        // prompt to open the app.
        String reason = firstReason == null || firstReason.isEmpty()
                ? "Откройте приложение, чтобы посмотреть причину"
                : firstReason.replaceFirst("^❌\\s*", "");
        String body = reason + ". Нажмите, чтобы исправить или удалить.";
        if (!NativeNotificationLedger.markIfNew(
                context,
                "offline-rejected-" + revision,
                title,
                body,
                "/?offline_queue=1"
        )) return;
        ensureChannel(manager);
        // The offset keeps this notification's id apart from the sync notification's id for the
        // same revision. The mask again keeps it non-negative.
        int id = (int) ((revision + 7919L) & 0x7fffffffL);
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_NOTIFICATION_URL, AppState.ORIGIN + "/?offline_queue=1");
        PendingIntent pending = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        manager.notify(id, builder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_ERROR)
                .build());
    }

    /**
     * These form fields are dropped from every multipart body in postOfflineItem. The match is
     * exact and case-sensitive.
     */
    public static boolean isRemovedCoordinateField(String name) {
        return "latitude".equals(name)
                || "longitude".equals(name)
                || "accuracy".equals(name)
                || "location_latitude".equals(name)
                || "location_longitude".equals(name)
                || "location_accuracy".equals(name);
    }

    /**
     * Finds the operation's idempotency key. Chat items use offline_client_id and all others use
     * offline_batch_id; the first matching [name, value] pair in body wins. If none matches, it
     * falls back to the top-level offlineBatchId, or an empty string. For example, body
     * [["offline_batch_id","b1"]] gives "b1".
     */
    public static String operationKey(JSONObject item) {
        String field = "chat".equals(OfflineQueueStore.itemKind(item))
                ? "offline_client_id" : "offline_batch_id";
        JSONArray body = item.optJSONArray("body");
        if (body != null) {
            for (int i = 0; i < body.length(); i++) {
                JSONArray pair = body.optJSONArray(i);
                if (pair != null && field.equals(pair.optString(0, ""))) {
                    return pair.optString(1, "");
                }
            }
        }
        return item.optString("offlineBatchId", "");
    }

    /**
     * Maps an HTTP response to a result kind, using the legend above result(). The order of checks
     * matters: 401 comes first, then access errors, which win even over 2xx or 5xx when error_kind
     * is "permission". Next come redirects, then a 400 CSRF error before the generic 400 rule,
     * then 2xx success checks, then transient codes, then refusals.
     */
    public static OfflineQueueStore.SendResult classify(
            int statusCode,
            String location,
            String body,
            String expectedOperationId
    ) {
        JSONObject json = null;
        try {
            // JSON is parsed only when the body starts with "{". A parse error leaves json null,
            // so message and errorKind stay empty.
            if (body != null && body.trim().startsWith("{")) json = new JSONObject(body);
        } catch (Exception ignored) {}
        // "message" takes priority over "msg", and a body without JSON gives an empty message.
        String message = json == null ? "" : json.optString("message", json.optString("msg", ""));
        String errorKind = json == null ? "" : json.optString("error_kind", "");

        if (statusCode == 401) {
            return result(OfflineQueueStore.SendResult.AUTH, "Нужно войти в приложение заново");
        }
        if (statusCode == 403 || statusCode == 423 || "permission".equals(errorKind)) {
            message = message.isEmpty()
                    ? "Нет доступа к операции. Она сохранена на телефоне."
                    : message;
            return result(OfflineQueueStore.SendResult.PERMISSION, message);
        }
        // A redirect counts as a login requirement only when Location contains "/login". Any other
        // redirect is treated as unconfirmed and retried later.
        if (statusCode >= 300 && statusCode < 400) {
            return location != null && location.contains("/login")
                    ? result(OfflineQueueStore.SendResult.AUTH, "Нужно войти в приложение заново")
                    : result(
                            OfflineQueueStore.SendResult.RETRY,
                            "Сервер не подтвердил выполнение. Операция сохранена на телефоне."
                    );
        }
        if (statusCode == 400 && "csrf".equals(errorKind)) {
            return result(OfflineQueueStore.SendResult.CSRF, message);
        }
        if (statusCode >= 200 && statusCode < 300) {
            // A 2xx answer whose status is "error" is a refusal (kind 2) and carries the server's
            // rejected list.
            if (json != null && "error".equalsIgnoreCase(json.optString("status", "ok"))) {
                return new OfflineQueueStore.SendResult(
                        OfflineQueueStore.SendResult.REJECTED,
                        message.isEmpty() ? "Сервер отклонил операцию" : message,
                        json.optJSONArray("rejected"),
                        false
                );
            }
            JSONObject ack = json == null ? null : json.optJSONObject("offline_ack");
            String ackStatus = ack == null ? "" : ack.optString("status", "");
            String envelopeStatus = json == null ? "" : json.optString("status", "");
            // Success needs the ack key to equal the expected operation id, an envelope status of
            // ok or success, and an ack status that is applied, partial or already_processed. For
            // example, with expected "b1",
            // {"status":"ok","offline_ack":{"key":"b1","status":"applied"}} succeeds, but the same
            // body with key "b2" or without a status gives kind 3.
            boolean successAck =
                    expectedOperationId != null && !expectedOperationId.isEmpty()
                            && ack != null
                            && expectedOperationId.equals(ack.optString("key", ""))
                            && (
                                    "ok".equals(envelopeStatus)
                                            || "success".equals(envelopeStatus)
                            )
                            && (
                                    "applied".equals(ackStatus)
                                            || "partial".equals(ackStatus)
                                            || "already_processed".equals(ackStatus)
                            );
            if (!successAck) {
                // Без подтверждения именно этой операции успех не засчитывается.
                return result(
                        OfflineQueueStore.SendResult.RETRY,
                        "Сервер не подтвердил выполнение. Операция сохранена на телефоне."
                );
            }
            JSONArray rejected = json == null ? null : json.optJSONArray("rejected");
            // A confirmed answer with a non-empty rejected list is a partial result (kind 1).
            // Non-empty reasons are joined with "; ", so "a" and "b" give "a; b". Entries without
            // a reason add nothing.
            if (rejected != null && rejected.length() > 0) {
                StringBuilder reasons = new StringBuilder();
                for (int i = 0; i < rejected.length(); i++) {
                    JSONObject rejectedItem = rejected.optJSONObject(i);
                    String reason = rejectedItem == null
                            ? "" : rejectedItem.optString("reason", "");
                    if (!reason.isEmpty()) {
                        if (reasons.length() > 0) reasons.append("; ");
                        reasons.append(reason);
                    }
                }
                // Операция применена частично: часть позиций отклонена.
                return new OfflineQueueStore.SendResult(
                        OfflineQueueStore.SendResult.PARTIAL,
                        reasons.toString(),
                        rejected,
                        false
                );
            }
            return result(OfflineQueueStore.SendResult.SENT, "");
        }
        // Timeouts, too-early, rate-limit and server errors stay queued as retry-later.
        if (statusCode == 408 || statusCode == 425 || statusCode == 429 || statusCode >= 500) {
            return result(
                    OfflineQueueStore.SendResult.RETRY,
                    "Сервер временно недоступен (" + statusCode + ")"
            );
        }
        // error_kind "rejected" refuses the operation with any status that reaches this point. The
        // listed 4xx codes refuse it as well. A 400 with error_kind "csrf" was already handled
        // above.
        if (
                "rejected".equals(errorKind)
                        || statusCode == 400
                        || statusCode == 404
                        || statusCode == 405
                        || statusCode == 409
                        || statusCode == 410
                        || statusCode == 413
                        || statusCode == 415
                        || statusCode == 422
        ) {
            // The server message takes priority. Without one, 413 gets a file-size text and the
            // other codes get a text with the numeric code.
            String defaultMessage = statusCode == 413
                    ? "Файл слишком большой для сервера"
                    : "Сервер отклонил операцию (код " + statusCode + ")";
            return new OfflineQueueStore.SendResult(
                    OfflineQueueStore.SendResult.REJECTED,
                    message.isEmpty() ? defaultMessage : message,
                    json == null ? null : json.optJSONArray("rejected"),
                    false
            );
        }
        // Неизвестный код ответа: операция остаётся в очереди для повтора.
        return result(
                OfflineQueueStore.SendResult.RETRY,
                "Неожиданный ответ сервера (" + statusCode + ")"
        );
    }

    // Коды результата: 0 — отправлено, 1 — частично отклонено, 2 — отклонено,
    // 3 — повторить позже, 4 — нужен вход, 5 — обновить CSRF, 6 — нет доступа.
    private static OfflineQueueStore.SendResult result(int kind, String message) {
        // Plain results carry no rejected list and are never marked as network errors.
        return new OfflineQueueStore.SendResult(kind, message, null, false);
    }

    /**
     * Returns {token, mergedCookie} or null. The result is null on a non-200 answer, a missing
     * token, or a user_id other than expectedUserId when that is non-empty. A response without
     * user_id counts as a mismatch. The ts parameter makes each request URL different.
     */
    private static String[] fetchCsrfToken(
            Context context,
            String cookie,
            String expectedUserId
    ) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppState.ORIGIN + "/api/offline/whoami?ts=" + System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "User-Agent",
                    AppState.appUserAgentToken(context) + " offline-sync"
            );
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return null;
            JSONObject data = new JSONObject(readAll(connection.getInputStream()));
            String token = data.optString("csrf_token", "");
            if (token.isEmpty()) return null;
            if (
                    expectedUserId != null
                            && !expectedUserId.isEmpty()
                            && !expectedUserId.equals(data.optString("user_id", ""))
            ) return null;
            // The session cookie is updated from any Set-Cookie headers on this response, so later
            // posts use the same session the token came from.
            String mergedCookie = mergeSessionCookie(
                    cookie,
                    connection.getHeaderFields().get("Set-Cookie")
            );
            return new String[]{token, mergedCookie};
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Merges name=value pairs, with later values winning and the first-seen order kept. Only the
     * part before the first ";" of each Set-Cookie is used, so attributes are dropped. For
     * example, "sid=a; x=1" plus "sid=b; Path=/" gives "sid=b; x=1". Chunks without "=" or with an
     * empty name are ignored.
     */
    public static String mergeSessionCookie(String currentCookie, List<String> setCookies) {
        // With no Set-Cookie headers, the current cookie is returned exactly as it was, including
        // null.
        if (setCookies == null || setCookies.isEmpty()) return currentCookie;
        LinkedHashMap<String, String> jar = new LinkedHashMap<>();
        String current = currentCookie == null ? "" : currentCookie;
        for (String chunk : current.split(";")) {
            int separator = chunk.indexOf('=');
            if (separator > 0) {
                jar.put(chunk.substring(0, separator).trim(), chunk.substring(separator + 1).trim());
            }
        }
        for (String header : setCookies) {
            if (header == null) continue;
            String first = header.split(";", 2)[0];
            int separator = first.indexOf('=');
            if (separator > 0) {
                jar.put(first.substring(0, separator).trim(), first.substring(separator + 1).trim());
            }
        }
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> item : jar.entrySet()) {
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(item.getKey()).append('=').append(item.getValue());
        }
        return cookie.toString();
    }

    /**
     * Posts one queued item as multipart form data and returns its classified result. The boundary
     * includes the current time in milliseconds.
     */
    private static OfflineQueueStore.SendResult postOfflineItem(
            Context context,
            JSONObject item,
            String cookie,
            String csrfToken
    ) {
        String boundary = "----RalroLiaOffline" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            // Items without a url go to the default write-off endpoint.
            String requestedUrl = item.optString("url", AppState.ORIGIN + "/write_off_mass");
            // Only single-slash paths are prefixed with the app's host. A "//" path is left as it
            // is, so, like any URL without a scheme, it fails to parse and is refused below.
            if (requestedUrl.startsWith("/") && !requestedUrl.startsWith("//")) {
                requestedUrl = AppState.ORIGIN.concat(requestedUrl);
            }
            // Отправка разрешена только по HTTPS на собственный хост.
            URL requestUrl = new URL(requestedUrl);
            // An item whose URL is not HTTPS on the app's host is refused (kind 2) and never sent.
            // Refused results are not retried later.
            if (
                    !"https".equalsIgnoreCase(requestUrl.getProtocol())
                            || !AppState.HOST.equalsIgnoreCase(requestUrl.getHost())
            ) {
                return new OfflineQueueStore.SendResult(
                        OfflineQueueStore.SendResult.REJECTED,
                        "Неизвестный адрес операции",
                        null,
                        false
                );
            }
            JSONArray body = item.optJSONArray("body");
            if (body == null) {
                return new OfflineQueueStore.SendResult(
                        OfflineQueueStore.SendResult.REJECTED,
                        "Повреждённая операция",
                        null,
                        false
                );
            }
            String kind = OfflineQueueStore.itemKind(item);
            String expectedOperationId = operationKey(item);
            // Without a key, classify could never see a matching ack, so the item is refused
            // instead of being sent.
            if (expectedOperationId.isEmpty()) {
                // Без ключа операции сервер не сможет подтвердить её выполнение.
                return result(
                        OfflineQueueStore.SendResult.REJECTED,
                        "Нужно открыть приложение для подготовки старой операции к отправке. "
                                + "Она сохранена на телефоне."
                );
            }
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(60000);
            // Redirects are not followed, so classify receives the 3xx code together with its
            // Location header.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", AppState.appUserAgentToken(context) + " offline-sync");
            connection.setRequestProperty("X-Offline-Client", "1");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // These flags record which fields the stored body already contains, so the fields
            // appended after the loop are not sent twice.
            boolean hasOfflineCreatedAt = false;
            boolean hasOperationId = false;
            boolean hasRegionId = false;
            boolean hasCsrfField = false;
            try (OutputStream out = connection.getOutputStream()) {
                for (int i = 0; i < body.length(); i++) {
                    JSONArray part = body.optJSONArray(i);
                    // Pairs that are missing or shorter than [name, value] are skipped without an
                    // error.
                    if (part == null || part.length() < 2) continue;
                    String name = part.optString(0, "");
                    if (isRemovedCoordinateField(name)) continue;
                    Object value = part.opt(1);
                    hasOfflineCreatedAt = hasOfflineCreatedAt || "offline_created_at".equals(name);
                    hasOperationId = hasOperationId || (
                            ("chat".equals(kind) ? "offline_client_id" : "offline_batch_id").equals(name)
                    );
                    hasRegionId = hasRegionId || "offline_region_id".equals(name);
                    hasCsrfField = hasCsrfField || "csrf_token".equals(name);
                    // File values may be data URLs. Only the text after the first comma is
                    // decoded, so "data:…;base64,<payload>" yields the bytes of <payload>. Invalid
                    // Base64 throws IllegalArgumentException, which ends up as a retry-later
                    // "Ошибка отправки" result without the network-error mark.
                    if (value instanceof JSONObject && ((JSONObject) value).optBoolean("isFile", false)) {
                        JSONObject file = (JSONObject) value;
                        String base64 = file.optString("data", "");
                        int marker = base64.indexOf(',');
                        if (marker >= 0) base64 = base64.substring(marker + 1);
                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                        writeFilePart(
                                out,
                                boundary,
                                name,
                                file.optString("fileName", "upload.bin"),
                                file.optString("type", "application/octet-stream"),
                                bytes
                        );
                    } else {
                        // Null and JSON null values are sent as empty strings.
                        String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
                        if ("csrf_token".equals(name) && csrfToken != null && !csrfToken.isEmpty()) {
                            // Подставляем текущий CSRF-токен.
                            text = csrfToken;
                        }
                        writeFieldPart(out, boundary, name, text);
                    }
                }
                // offline_created_at is added only for writeoff and move items with a positive
                // createdAt, and only when the body does not already carry it.
                long createdAt = item.optLong("createdAt", 0L);
                if (!hasOfflineCreatedAt && createdAt > 0L && (
                        "writeoff".equals(kind) || "move".equals(kind)
                )) {
                    writeFieldPart(out, boundary, "offline_created_at", Long.toString(createdAt));
                }
                // The key that classify expects in the ack is sent under the same field name that
                // operationKey read.
                if (!hasOperationId) {
                    writeFieldPart(
                            out,
                            boundary,
                            "chat".equals(kind) ? "offline_client_id" : "offline_batch_id",
                            expectedOperationId
                    );
                }
                if (!hasCsrfField && csrfToken != null && !csrfToken.isEmpty()) {
                    writeFieldPart(out, boundary, "csrf_token", csrfToken);
                }
                // Sent whenever the item records a user, with no check for a duplicate field in
                // the body.
                String expectedUserId = item.optString("userId", "");
                if (!expectedUserId.isEmpty()) {
                    // Пользователь, от имени которого операция была создана.
                    writeFieldPart(out, boundary, "offline_expected_user_id", expectedUserId);
                }
                String regionId = item.optString("regionId", "");
                // Only an all-digit region id is added. An empty or non-numeric value is skipped.
                if (!hasRegionId && regionId.matches("[0-9]+")) {
                    writeFieldPart(out, boundary, "offline_region_id", regionId);
                }
                // The closing boundary ends the multipart body. The try block closes the stream
                // before the response is read.
                writeUtf8(out, "--" + boundary + "--\r\n");
            }

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            String responseBody = "";
            // A body that cannot be read is treated as empty, so classify decides by code and
            // Location alone.
            try {
                responseBody = readAll(
                        code >= 400 ? connection.getErrorStream() : connection.getInputStream()
                );
            } catch (Exception ignored) {}
            return classify(code, location, responseBody, expectedOperationId);
        } catch (MalformedURLException badUrl) {
            // An item URL that does not parse is refused like one on another host, so it does
            // not end every pass as a network error.
            return result(OfflineQueueStore.SendResult.REJECTED, "Неизвестный адрес операции");
        } catch (IOException ioe) {
            // I/O failures, including connection and timeout errors while writing or waiting for
            // the code, are marked as network errors. That mark makes syncOfflineQueue end the
            // pass.
            return new OfflineQueueStore.SendResult(
                    OfflineQueueStore.SendResult.RETRY,
                    "Нет связи с сервером",
                    null,
                    true
            );
        } catch (Exception e) {
            return new OfflineQueueStore.SendResult(
                    OfflineQueueStore.SendResult.RETRY,
                    "Ошибка отправки",
                    null,
                    false
            );
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Replaces backslash, double quote, CR and LF with "_", so a value stays inside its quoted
     * header parameter and on one line. For example, a"b becomes a_b.
     */
    private static String escapeHeader(String value) {
        if (value == null) return "";
        return value.replace("\\", "_")
                .replace("\"", "_")
                .replace("\r", "_")
                .replace("\n", "_");
    }

    /**
     * Writes one text part: the boundary line, the Content-Disposition header, a blank line, then
     * the value and CRLF. The value itself is written unescaped.
     */
    private static void writeFieldPart(
            OutputStream out,
            String boundary,
            String name,
            String value
    ) throws IOException {
        writeUtf8(out, "--" + boundary + "\r\n");
        writeUtf8(
                out,
                "Content-Disposition: form-data; name=\"" + escapeHeader(name) + "\"\r\n\r\n"
        );
        writeUtf8(out, value + "\r\n");
    }

    /**
     * Like a field part, but with a filename and a Content-Type that defaults to
     * application/octet-stream when empty. It is followed by the raw bytes and CRLF.
     */
    private static void writeFilePart(
            OutputStream out,
            String boundary,
            String name,
            String fileName,
            String contentType,
            byte[] bytes
    ) throws IOException {
        writeUtf8(out, "--" + boundary + "\r\n");
        writeUtf8(
                out,
                "Content-Disposition: form-data; name=\"" + escapeHeader(name)
                        + "\"; filename=\"" + escapeHeader(fileName) + "\"\r\n"
        );
        writeUtf8(
                out,
                "Content-Type: "
                        + (contentType == null || contentType.isEmpty()
                        ? "application/octet-stream"
                        : escapeHeader(contentType))
                        + "\r\n\r\n"
        );
        out.write(bytes);
        writeUtf8(out, "\r\n");
    }

    private static void writeUtf8(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins lines without their line breaks, which suits the single JSON documents read here. A
     * null stream yields "".
     */
    static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) value.append(line);
        }
        return value.toString();
    }

    /**
     * Shows one polled server notification unless the ledger reports it as already seen. A missing
     * or null id gives an empty ledger key.
     */
    private static void showNotification(Context context, JSONObject item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannel(manager);
        String title = item.optString("title", "ZIP Склад");
        String text = item.optString("body", "");
        String urlValue = item.optString("url", "");
        // Ledger не даёт показать одно и то же уведомление дважды.
        String remoteId = item.has("id") && !item.isNull("id")
                ? item.optString("id", "")
                : "";
        if (!NativeNotificationLedger.markIfNew(
                context,
                remoteId,
                title,
                text,
                urlValue
        )) return;
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tap target URL is attached only when AppState accepts it as internal, and then in
        // normalized form. Otherwise the tap just opens MainActivity.
        if (AppState.isInternalUrl(urlValue)) {
            intent.putExtra(MainActivity.EXTRA_NOTIFICATION_URL, AppState.normalizeInternalUrl(urlValue));
        }
        // A numeric id becomes the notification and request id. A missing or non-numeric id falls
        // back to the current time in milliseconds, masked to a non-negative int.
        int id = item.optInt("id", (int) (System.currentTimeMillis() & 0x7fffffff));
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_EVENT)
                .build());
    }

    /**
     * On API 26 and above the builder comes from Api26Notifications; older versions use the plain
     * constructor. All notifications share the icon, color, auto-cancel and high priority set
     * here.
     */
    private static Notification.Builder builder(Context context) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? Api26Notifications.createBuilder(context)
                : new Notification.Builder(context);
        return builder
                .setSmallIcon(R.drawable.ic_notification_box)
                .setColor(Color.rgb(79, 70, 229))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);
    }

    /**
     * Runs before every notify. Below API 26 there are no channels. On newer versions the channel
     * is created again each time, which NotificationManager allows for an existing id.
     */
    private static void ensureChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = Api26Notifications.createChannel();
        Api26Notifications.applyChannel(channel);
        manager.createNotificationChannel(channel);
    }
}
