/*
 * The background jobs against the portal stand-in: the offline sync job (sent, partial, CSRF
 * refresh, unknown session), notification polling and the boot receiver.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import portal.PortalStandIn;

public class BackgroundSyncTest extends AppTestBase {
    /** The state a signed-in app leaves for background work. */
    private void signInInBackground(PortalStandIn.Session session) {
        AppState.updateIdentity(context, session.userId, session.id);
        AppState.saveSessionCookie(context, session.cookie());
        AppState.prefs(context).edit().putString(AppState.KEY_CSRF, session.csrf).apply();
    }

    private static JSONObject operation(String key, String url, String userId, String... pairs) throws Exception {
        JSONArray body = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) body.put(new JSONArray().put(pairs[i]).put(pairs[i + 1]));
        return new JSONObject().put("offlineBatchId", key).put("url", url).put("userId", userId)
                .put("createdAt", 1000L).put("body", body);
    }

    private void runJob() throws Exception {
        Robolectric.buildService(OfflineSyncJobService.class).create().get().onStartJob(null);
        joinWorkers();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private List<JobInfo> pendingJobs() {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    @Test
    public void syncJobSendsQueueAndNotifiesOnce() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        signInInBackground(alice);
        OfflineQueueStore.write(context, new JSONArray()
                .put(operation("b1", "/write_off_mass", alice.userId,
                        "item_id[]", "101", "quantity[]", "3", "offline_batch_id", "b1"))
                .put(operation("c1", "/chat/send", alice.userId,
                        "text", "Привет со склада", "offline_client_id", "c1")));
        runJob();

        assertEquals(0, OfflineQueueStore.read(context).length());
        assertEquals(7, portal.stock("101"));
        assertEquals(List.of("Привет со склада"), portal.chatMessages());
        assertEquals(1, notifications().size());
        assertEquals("Связь восстановлена", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void lineOverStockLeavesRejectedCopyAndNotifiesReason() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        signInInBackground(alice);
        OfflineQueueStore.write(context, new JSONArray().put(operation("b2", "/move_zip", alice.userId,
                "item_id[]", "101", "quantity[]", "1", "item_id[]", "102", "quantity[]", "99",
                "offline_batch_id", "b2")));
        runJob();

        JSONArray queue = OfflineQueueStore.read(context);
        assertEquals(1, queue.length());
        JSONObject copy = queue.getJSONObject(0);
        assertEquals("b2", copy.getString("parentBatchId"));
        assertEquals("rejected", copy.getString("status"));
        assertEquals("[[\"item_id[]\",\"102\"],[\"quantity[]\",\"99\"]]",
                copy.getJSONArray("body").toString().replaceAll(",\\[\"offline_batch_id\".*?]", ""));
        assertEquals(9, portal.stock("101"));
        assertEquals(5, portal.stock("102"));
        Notification shown = notifications().get(0);
        assertEquals("Операция не принята сервером", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Нет остатка."));
    }

    @Test
    public void itemWithUnparsableUrlIsRefusedAndLaterItemsAreSent() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        signInInBackground(alice);
        OfflineQueueStore.write(context, new JSONArray()
                .put(operation("b5", "//inventory.example/write_off_mass", alice.userId,
                        "item_id[]", "101", "quantity[]", "1"))
                .put(operation("b6", "/write_off_mass", alice.userId, "item_id[]", "101", "quantity[]", "2")));
        runJob();

        JSONArray queue = OfflineQueueStore.read(context);
        assertEquals(1, queue.length());
        assertEquals("Неизвестный адрес операции", queue.getJSONObject(0).getString("rejectReason"));
        assertEquals(8, portal.stock("101"));
    }

    @Test
    public void staleCsrfIsRefreshedAndUnknownSessionBacksOff() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        signInInBackground(alice);
        AppState.prefs(context).edit().putString(AppState.KEY_CSRF, "stale").apply();
        OfflineQueueStore.write(context, new JSONArray().put(operation("b3", "/write_off_mass", alice.userId,
                "item_id[]", "103", "quantity[]", "1", "csrf_token", "stale")));
        runJob();
        assertEquals(0, OfflineQueueStore.read(context).length());
        assertEquals(alice.csrf, AppState.prefs(context).getString(AppState.KEY_CSRF, ""));

        AppState.saveSessionCookie(context, "session=unknown");
        OfflineQueueStore.write(context, new JSONArray().put(operation("b4", "/write_off_mass", alice.userId,
                "item_id[]", "103", "quantity[]", "1")));
        runJob();
        assertEquals(1, OfflineQueueStore.read(context).length());
        assertEquals(1, portal.stock("103"));
        assertEquals(30_000L, pendingJobs().get(0).getMinLatencyMillis());
    }

    /** Bob's chat message, sent to the portal as his page would. */
    private static void sendChatAs(PortalStandIn.Session session, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppState.ORIGIN + "/chat/send").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", session.cookie());
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--b\r\nContent-Disposition: form-data; name=\"csrf_token\"\r\n\r\n" + session.csrf
                    + "\r\n--b\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + text
                    + "\r\n--b\r\nContent-Disposition: form-data; name=\"offline_client_id\"\r\n\r\nm-"
                    + text.hashCode() + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void pollingShowsNewNotificationOnceAndResetsForAnotherUser() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        PortalStandIn.Session bob = portal.signIn("bob");
        signInInBackground(alice);
        sendChatAs(bob, "Старое");
        NotificationPollReceiver.runNow(context);
        assertEquals(0, notifications().size());

        sendChatAs(bob, "Новое");
        NotificationPollReceiver.runNow(context);
        NotificationPollReceiver.runNow(context);
        assertEquals(1, notifications().size());
        assertEquals("Новое", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        signInInBackground(bob);
        sendChatAs(alice, "Для Боба");
        NotificationPollReceiver.runNow(context);
        assertEquals(0, notifications().size());
    }

    /** Plays the system: the boot broadcast goes to the receiver the manifest declares for it. */
    private void deliverBoot() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        ResolveInfo declared = context.getPackageManager().queryBroadcastReceivers(boot, 0).get(0);
        ((BroadcastReceiver) Class.forName(declared.activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(context, boot);
    }

    @Test
    public void bootSchedulesJobOnlyWithSendableItemsAndSession() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        signInInBackground(alice);
        OfflineQueueStore.write(context, new JSONArray().put(operation("b5", "/write_off_mass", alice.userId,
                "item_id[]", "101", "quantity[]", "1")));
        deliverBoot();
        assertEquals(1, pendingJobs().size());

        OfflineQueueStore.write(context, new JSONArray());
        deliverBoot();
        assertTrue(pendingJobs().isEmpty());
    }
}
