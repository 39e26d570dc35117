/*
 * Clears what the removed coordinates feature left behind: the latitude, longitude, accuracy and
 * location_* [name, value] pairs (NotificationPollReceiver.isRemovedCoordinateField) in the body
 * of every queued offline operation. The queue is rewritten only when something was removed, so
 * an untouched queue keeps its revision.
 */
package ru.ralrolia.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemovedFeaturesCleanup {
    private RemovedFeaturesCleanup() {
    }

    public static void run(Context context) {
        synchronized (OfflineQueueStore.LOCK) {
            JSONArray queue = OfflineQueueStore.read(context);
            boolean changed = false;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                JSONArray body = item == null ? null : item.optJSONArray("body");
                if (body == null) continue;
                JSONArray kept = new JSONArray();
                for (int j = 0; j < body.length(); j++) {
                    JSONArray pair = body.optJSONArray(j);
                    if (pair != null && NotificationPollReceiver.isRemovedCoordinateField(
                            pair.optString(0, ""))) {
                        changed = true;
                    } else {
                        kept.put(body.opt(j));
                    }
                }
                try {
                    item.put("body", kept);
                } catch (Exception ignored) {
                }
            }
            if (changed) OfflineQueueStore.write(context, queue);
        }
    }
}
