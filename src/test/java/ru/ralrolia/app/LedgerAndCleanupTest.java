/*
 * Notifications shown once through the ledger, and the removed coordinates feature's fields
 * cleared from the offline queue when MainActivity starts.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LedgerAndCleanupTest extends AppTestBase {
    @Test
    public void syncAndRejectNoticesOfOneRevisionShowOnceAndItemsWithoutIdToo() {
        // The queue is written once, so its revision stays the same while each notice is posted
        // twice; only the first of each passes the ledger, two notifications in all.
        OfflineQueueStore.write(context, new JSONArray());
        for (int i = 0; i < 2; i++) {
            NotificationPollReceiver.showOfflineSyncNotification(context, 2);
            NotificationPollReceiver.showOfflineRejectedNotification(context, 1, "❌ Нет остатка");
        }
        assertEquals(2, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());

        // With an empty first argument the ledger tells notices apart by title, text and URL: the
        // same triple is new only once, and a changed text counts as new.
        assertTrue(NativeNotificationLedger.markIfNew(context, "", "Чат", "Привет", "/chat"));
        assertFalse(NativeNotificationLedger.markIfNew(context, "", "Чат", "Привет", "/chat"));
        assertTrue(NativeNotificationLedger.markIfNew(context, "", "Чат", "Пока", "/chat"));
    }

    /**
     * Builds a queued item whose body is a list of [name, value] pairs, given flatly as name,
     * value, name, value; an odd number of strings would throw on pairs[i + 1].
     */
    private static JSONObject item(String key, String... pairs) throws Exception {
        JSONArray body = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) body.put(new JSONArray().put(pairs[i]).put(pairs[i + 1]));
        return new JSONObject().put("offlineBatchId", key).put("url", "/write_off_mass").put("body", body);
    }

    @Test
    public void startRemovesCoordinatesAndLeavesCleanQueueUntouched() throws Exception {
        // latitude and location_accuracy sit between the item and quantity fields; starting
        // MainActivity removes both and keeps the other pairs in their order.
        OfflineQueueStore.write(context, new JSONArray().put(item("b1", "item_id[]", "101",
                "latitude", "55.7", "location_accuracy", "12", "quantity[]", "2")));
        launch();
        assertEquals("[[\"item_id[]\",\"101\"],[\"quantity[]\",\"2\"]]",
                OfflineQueueStore.read(context).getJSONObject(0).getJSONArray("body").toString());

        // A second launch finds no coordinates left and leaves the queue's revision unchanged, so
        // a clean queue is not written again.
        long revision = OfflineQueueStore.revision(context);
        launch();
        assertEquals(revision, OfflineQueueStore.revision(context));
    }
}
