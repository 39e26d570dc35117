/*
 * Keeps a queue of offline requests as a JSON array in a file under the app's files directory,
 * with every read-modify-write done while holding one static lock. Each successful write goes to a
 * temporary file, is synced, is swapped in with AtomicFiles.replace and then bumps a revision
 * number in shared preferences, which compareAndWrite checks to detect concurrent changes. Keys of
 * items already delivered are kept in preferences for a limited time, and merges drop any item
 * whose key is among them, so an older queue copy cannot bring a sent item back. applyResults
 * turns per-item send outcomes into the next queue. Queue data stored under an older preference
 * key is folded into the file before reads and writes.
 */
package ru.ralrolia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineQueueStore {
    /**
     * Every method here that touches the file holds this monitor. It is package-visible, so other
     * classes in the package can hold it around several calls.
     */
    static final Object LOCK = new Object();

    /**
     * The same cap applies in both directions: a larger file reads as an empty queue, and a larger
     * serialized queue makes writeFile return -1.
     */
    static final int MAX_QUEUE_BYTES = 48 * 1024 * 1024;

    /**
     * rememberSent keeps only the newest 300 entries and drops the oldest first.
     */
    private static final int MAX_SENT_KEYS = 300;

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long SENT_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;

    private static final String FILE_NAME = "queue.json";

    private static final String DIRECTORY = "offline";

    /**
     * Holds the revision returned by the last successful writeFile; it reads as 0 until the first
     * write.
     */
    private static final String KEY_REVISION = "offline_queue_revision";

    private static final String KEY_INITIALIZED = "offline_queue_initialized";

    private static final String KEY_SENT = "offline_queue_sent";

    /**
     * Both legacy keys are removed once migrateLegacy has moved their items into the file.
     */
    private static final String LEGACY_QUEUE_KEY = "offline_queue_json";

    private static final String LEGACY_SESSION_KEY = "offline_queue_session";

    private OfflineQueueStore() {
    }

    /**
     * Outcomes are keyed by itemKey. Counts are returned only when the new queue is written. If
     * the write fails, a fresh summary with only storageFailure set is returned, and no keys are
     * recorded as sent, so the old file stays as it was.
     */
    public static ApplySummary applyResults(Context context, Map<String, SendResult> outcomes) {
        ApplySummary summary = new ApplySummary();
        if (outcomes == null || outcomes.isEmpty()) {
            return summary;
        }
        synchronized (LOCK) {
            // This reads the file directly rather than through read(), so no legacy migration runs
            // here.
            JSONArray current = readFile(context);
            JSONArray next = new JSONArray();
            Set<String> processed = new HashSet<>();
            Set<String> parents = new HashSet<>();
            Set<String> sentKeys = new HashSet<>();
            long now = System.currentTimeMillis();
            // Collects the parentBatchId of every derived rejected copy already queued. The loop
            // at the end then skips partial outcomes whose copy already exists.
            for (int i = 0; i < current.length(); i++) {
                JSONObject queued = current.optJSONObject(i);
                if (queued != null && !queued.optString("parentBatchId", "").isEmpty()) {
                    parents.add(queued.optString("parentBatchId", ""));
                }
            }
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String key = itemKey(item);
                processed.add(key);
                SendResult result = outcomes.get(key);
                // Items with no outcome are carried over unchanged.
                if (result == null) {
                    next.put(item);
                    continue;
                }
                try {
                    // A sent item is left out of next, which removes it, and its key is remembered
                    // so later merges cannot restore it.
                    if (result.kind == SendResult.SENT) {
                        sentKeys.add(key);
                        summary.sent++;
                    } else if (result.kind == SendResult.PARTIAL) {
                        sentKeys.add(key);
                        summary.sent++;
                        summary.partial++;
                        rememberReason(summary, result.message);
                        next.put(deriveRejected(item, result.rejected, result.message, now));
                    } else if (result.kind == SendResult.REJECTED) {
                        summary.rejected++;
                        rememberReason(summary, result.message);
                        item.put("status", "rejected");
                        item.put("rejectReason", result.message.isEmpty()
                                ? "Сервер отклонил операцию"
                                : result.message);
                        item.put("rejectedAt", now);
                        item.put("rejectedPositions", result.rejected);
                        item.put("attempts", item.optInt("attempts", 0) + 1);
                        item.put("lastAttemptAt", now);
                        next.put(item);
                    } else {
                        item.put("attempts", item.optInt("attempts", 0) + 1);
                        item.put("lastAttemptAt", now);
                        item.put("lastError", result.message);
                        next.put(item);
                    }
                } catch (Exception ignored) {
                    next.put(item);
                }
            }
            // Handles partial outcomes for keys that are no longer in the queue file, using the
            // item carried in the result. A key that already has a derived copy is skipped. These
            // do not add to summary.sent.
            for (Map.Entry<String, SendResult> entry : outcomes.entrySet()) {
                SendResult result = entry.getValue();
                if (result.kind != SendResult.PARTIAL
                        || processed.contains(entry.getKey())
                        || parents.contains(entry.getKey())
                        || result.item == null) {
                    continue;
                }
                try {
                    next.put(deriveRejected(result.item, result.rejected, result.message, now));
                    summary.partial++;
                    rememberReason(summary, result.message);
                    sentKeys.add(entry.getKey());
                } catch (Exception ignored) {
                }
            }
            // writeFile returns a positive revision on success and -1 on failure.
            long writtenRevision = writeFile(context, next);
            if (writtenRevision > 0) {
                if (!sentKeys.isEmpty()) {
                    rememberSent(context, sentKeys);
                }
                return summary;
            }
            ApplySummary storageFailed = new ApplySummary();
            storageFailed.storageFailure = true;
            return storageFailed;
        }
    }

    /**
     * Items with no owner can be sent by any user, even when userId is null. Owned items can be
     * sent only by the same user.
     */
    public static boolean canSendAs(JSONObject item, String userId) {
        String owner = itemOwner(item);
        return owner.isEmpty() || (userId != null && owner.equals(userId));
    }

    /**
     * Returns -2 if the stored revision differs from expectedRevision, -1 if the write fails, and
     * the new revision otherwise. The file's items owned by userId are replaced with this user's
     * items from queue, while other users' items are kept.
     */
    public static long compareAndWrite(
            Context context,
            JSONArray queue,
            long expectedRevision,
            String userId
    ) {
        synchronized (LOCK) {
            migrateLegacy(context);
            if (revision(context) != expectedRevision) {
                return -2;
            }
            JSONArray current = readFile(context);
            return writeFile(context, mergeForWrite(current, queue, sentKeys(context), userId, false));
        }
    }

    /**
     * Builds a copy of a request that keeps only the rejected positions. body holds [name, value]
     * pairs. A positional field is matched by its occurrence index. Example: body item_id[] a,
     * quantity[] 1, item_id[] b, quantity[] 2, with b rejected, gives flags [false, true], so only
     * the second item_id[] and the second quantity[] pairs remain.
     */
    public static JSONObject deriveRejected(
            JSONObject original,
            JSONArray rejected,
            String reason,
            long now
    ) throws JSONException {
        Set<String> rejectedIds = new HashSet<>();
        if (rejected != null) {
            for (int i = 0; i < rejected.length(); i++) {
                JSONObject entry = rejected.optJSONObject(i);
                if (entry != null && !entry.optString("item_id", "").isEmpty()) {
                    rejectedIds.add(entry.optString("item_id", ""));
                }
            }
        }
        JSONArray pairs = original.optJSONArray("body");
        if (pairs == null) {
            pairs = new JSONArray();
        }
        List<Boolean> rejectedByPosition = new ArrayList<>();
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.optJSONArray(i);
            // Only item_id[] pairs set the flags. A quantity[] or removed_serial[] pair beyond the
            // number of item_id[] pairs is therefore dropped by the bounds check below.
            if (pair != null && "item_id[]".equals(pair.optString(0, ""))) {
                rejectedByPosition.add(rejectedIds.contains(pair.optString(1, "")));
            }
        }
        // The copy gets a new key, so it does not collide with the original or with the sent-key
        // list.
        String parentBatchId = "rej-" + UUID.randomUUID();
        Map<String, Integer> seen = new HashMap<>();
        JSONArray filtered = new JSONArray();
        boolean hasBatchId = false;
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.optJSONArray(i);
            if (pair == null) {
                continue;
            }
            String name = pair.optString(0, "");
            boolean positional = "item_id[]".equals(name)
                    || "quantity[]".equals(name)
                    || "removed_serial[]".equals(name);
            if (positional) {
                int position = seen.containsKey(name) ? seen.get(name) : 0;
                seen.put(name, position + 1);
                if (position < rejectedByPosition.size() && rejectedByPosition.get(position)) {
                    filtered.put(pair);
                }
            } else if ("offline_batch_id".equals(name)) {
                // Any existing batch id pair is replaced with the new id. If there is none, one is
                // appended after the loop.
                filtered.put(new JSONArray().put(name).put(parentBatchId));
                hasBatchId = true;
            } else {
                filtered.put(pair);
            }
        }
        if (!hasBatchId) {
            filtered.put(new JSONArray().put("offline_batch_id").put(parentBatchId));
        }
        // The copy is made by serializing and parsing again, so the puts below do not change
        // original.
        JSONObject item = new JSONObject(original.toString());
        item.put("body", filtered);
        item.put("offlineBatchId", parentBatchId);
        // Links the copy to the key of the request it came from. applyResults uses this link to
        // avoid deriving the same copy twice.
        item.put("parentBatchId", itemKey(original));
        item.put("status", "rejected");
        item.put("rejectReason", reason == null || reason.isEmpty()
                ? "Сервер отклонил часть позиций"
                : reason);
        item.put("rejectedAt", now);
        item.put("rejectedPositions", rejected == null ? new JSONArray() : rejected);
        item.put("partial", true);
        // The summary rows are filtered by item_id in the same way, and are left as they were when
        // the original has no summary array.
        JSONArray originalSummary = original.optJSONArray("summary");
        if (originalSummary != null) {
            JSONArray rejectedSummary = new JSONArray();
            for (int i = 0; i < originalSummary.length(); i++) {
                JSONObject row = originalSummary.optJSONObject(i);
                if (row != null && rejectedIds.contains(row.optString("item_id", ""))) {
                    rejectedSummary.put(row);
                }
            }
            item.put("summary", rejectedSummary);
        }
        return item;
    }

    /**
     * Goes through read(), so legacy items are migrated first. Rejected items never count as
     * sendable.
     */
    public static boolean hasSendableItems(Context context, String userId) {
        JSONArray queue = read(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && !isRejected(item) && canSendAs(item, userId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean initialized(Context context) {
        return AppState.prefs(context).getBoolean(KEY_INITIALIZED, false);
    }

    public static boolean isRejected(JSONObject item) {
        return item != null && "rejected".equals(item.optString("status", ""));
    }

    /**
     * Falls back to the whole JSON text when there is no batch id. Two identical items without an
     * id therefore share a key and are merged into one. A null item gives "".
     */
    public static String itemKey(JSONObject item) {
        if (item == null) {
            return "";
        }
        String batchId = item.optString("offlineBatchId", "");
        return batchId.isEmpty() ? item.toString() : batchId;
    }

    /**
     * An explicit offlineKind wins. Otherwise the URL is checked against the substrings in this
     * order, and the first match decides the kind.
     */
    public static String itemKind(JSONObject item) {
        if (item == null) {
            return "other";
        }
        String kind = item.optString("offlineKind", "");
        if (!kind.isEmpty()) {
            return kind;
        }
        String url = item.optString("url", "");
        if (url.contains("/write_off_mass")) {
            return "writeoff";
        }
        if (url.contains("/chat/send")) {
            return "chat";
        }
        if (url.contains("/move_zip")) {
            return "move";
        }
        return "other";
    }

    public static String itemOwner(JSONObject item) {
        return item == null ? "" : item.optString("userId", "");
    }

    /**
     * Items from current come before items from incoming. On a duplicate key the first item wins,
     * and keys in sent are always dropped. Incoming items are kept only when their owner equals
     * userId, so a null userId keeps none of them. Example with userId u1: current [x(u2), y(u1)]
     * and incoming [z(u1)] give [x, z].
     */
    public static JSONArray mergeForWrite(
            JSONArray current,
            JSONArray incoming,
            JSONArray sent,
            String userId,
            boolean keepAllUsers
    ) {
        Set<String> sentKeys = new HashSet<>();
        Set<String> writtenKeys = new HashSet<>();
        JSONArray result = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            sentKeys.add(sent.optString(i));
        }
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            // Unless keepAllUsers is set, this user's items in the file are dropped, so incoming
            // becomes their only copy.
            if (item == null || (!keepAllUsers && itemOwner(item).equals(userId))
                    || sentKeys.contains(itemKey(item))
                    || !writtenKeys.add(itemKey(item))) {
                continue;
            }
            result.put(item);
        }
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject item = incoming.optJSONObject(i);
            if (item == null || !itemOwner(item).equals(userId)
                    || sentKeys.contains(itemKey(item))
                    || !writtenKeys.add(itemKey(item))) {
                continue;
            }
            result.put(item);
        }
        return result;
    }

    /**
     * Uses keepAllUsers, so nothing already in the file is removed, and only legacy items owned by
     * userId are added.
     */
    public static long mergeLegacy(Context context, JSONArray legacy, String userId) {
        synchronized (LOCK) {
            migrateLegacy(context);
            return writeFile(
                    context,
                    mergeForWrite(readFile(context), legacy, sentKeys(context), userId, true)
            );
        }
    }

    /**
     * Appends legacy items whose key is not already in the file. If that write fails, the method
     * returns before the preference keys are removed, so the next call tries again. If parsing
     * throws, the keys are still removed. The callers hold LOCK.
     */
    private static void migrateLegacy(Context context) {
        SharedPreferences prefs = AppState.prefs(context);
        if (!prefs.contains(LEGACY_QUEUE_KEY)) {
            return;
        }
        try {
            JSONArray legacy = new JSONArray(prefs.getString(LEGACY_QUEUE_KEY, "[]"));
            if (legacy.length() > 0) {
                JSONArray current = readFile(context);
                Set<String> keys = new HashSet<>();
                for (int i = 0; i < current.length(); i++) {
                    keys.add(itemKey(current.optJSONObject(i)));
                }
                for (int i = 0; i < legacy.length(); i++) {
                    JSONObject item = legacy.optJSONObject(i);
                    if (item != null && keys.add(itemKey(item))) {
                        current.put(item);
                    }
                }
                if (writeFile(context, current) < 0) {
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        prefs.edit().remove(LEGACY_QUEUE_KEY).remove(LEGACY_SESSION_KEY).apply();
    }

    private static File queueFile(Context context) {
        return new File(
                new File(context.getApplicationContext().getFilesDir(), DIRECTORY),
                FILE_NAME
        );
    }

    public static JSONArray read(Context context) {
        synchronized (LOCK) {
            migrateLegacy(context);
            return readFile(context);
        }
    }

    /**
     * A missing, empty or oversized file, or one that fails to parse, reads as an empty array.
     */
    private static JSONArray readFile(Context context) {
        File file = queueFile(context);
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_QUEUE_BYTES) {
            return new JSONArray();
        }
        try (FileInputStream input = new FileInputStream(file)) {
            // The cast cannot overflow, because the length was checked against the 48 MiB cap
            // above.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full. If the file shrank, it stops at end of stream and parses only the bytes it
            // got.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Keeps the first non-null reason. An empty message leaves the field empty, so a later message
     * can still fill it.
     */
    private static void rememberReason(ApplySummary summary, String reason) {
        if (summary.firstReason.isEmpty() && reason != null) {
            summary.firstReason = reason;
        }
    }

    /**
     * Keeps the stored entries that are within retention and not being re-added, then appends the
     * new keys stamped with the current time, and finally keeps the last 300. Example: 290 kept
     * plus 20 new gives 310, so the oldest 10 are dropped. Empty keys and keys over 128
     * characters, such as full-JSON fallback keys, are not recorded.
     */
    private static void rememberSent(Context context, Set<String> keys) {
        SharedPreferences prefs = AppState.prefs(context);
        JSONArray next = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            JSONArray current = new JSONArray(prefs.getString(KEY_SENT, "[]"));
            for (int i = 0; i < current.length(); i++) {
                JSONObject entry = current.optJSONObject(i);
                if (entry != null
                        && now - entry.optLong("at", 0) < SENT_RETENTION_MS
                        && !keys.contains(entry.optString("key", ""))) {
                    next.put(entry);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            for (String key : keys) {
                if (key != null && !key.isEmpty() && key.length() <= 128) {
                    next.put(new JSONObject().put("key", key).put("at", now));
                }
            }
        } catch (Exception ignored) {
        }
        JSONArray bounded = new JSONArray();
        for (int i = Math.max(0, next.length() - MAX_SENT_KEYS); i < next.length(); i++) {
            bounded.put(next.opt(i));
        }
        prefs.edit().putString(KEY_SENT, bounded.toString()).apply();
    }

    /**
     * Keys are recorded as sent only when the rewritten file was saved.
     */
    public static void removeSent(Context context, Set<String> keysToRemove) {
        if (keysToRemove == null || keysToRemove.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            JSONArray current = readFile(context);
            JSONArray next = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item != null && !keysToRemove.contains(itemKey(item))) {
                    next.put(item);
                }
            }
            if (writeFile(context, next) > 0) {
                rememberSent(context, keysToRemove);
            }
        }
    }

    public static long revision(Context context) {
        return AppState.prefs(context).getLong(KEY_REVISION, 0);
    }

    /**
     * Returns only keys recorded within the retention window. An unreadable stored value yields an
     * empty list.
     */
    public static JSONArray sentKeys(Context context) {
        JSONArray result = new JSONArray();
        try {
            JSONArray current = new JSONArray(
                    AppState.prefs(context).getString(KEY_SENT, "[]")
            );
            long now = System.currentTimeMillis();
            for (int i = 0; i < current.length(); i++) {
                JSONObject entry = current.optJSONObject(i);
                if (entry != null && now - entry.optLong("at", 0) < SENT_RETENTION_MS) {
                    result.put(entry.optString("key", ""));
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Collects queue, revision and sent keys under one lock, so they describe the same state. The
     * revision can be passed back to compareAndWrite.
     */
    public static JSONObject snapshot(Context context) throws JSONException {
        synchronized (LOCK) {
            migrateLegacy(context);
            return new JSONObject()
                    .put("queue", readFile(context))
                    .put("revision", revision(context))
                    .put("initialized", true)
                    .put("primary", true)
                    .put("sent", sentKeys(context))
                    .put("userId", AppState.userId(context));
        }
    }

    /**
     * Replaces the whole file without merging or checking the revision. A null queue writes an
     * empty array.
     */
    public static long write(Context context, JSONArray queue) {
        synchronized (LOCK) {
            migrateLegacy(context);
            return writeFile(context, queue == null ? new JSONArray() : queue);
        }
    }

    /**
     * Returns -1 if the data is too large, the directory cannot be created, writing or syncing
     * fails, or the replace fails; in the last two cases the temporary file is deleted.
     */
    private static long writeFile(Context context, JSONArray queue) {
        byte[] bytes = queue.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_QUEUE_BYTES) {
            return -1;
        }
        File file = queueFile(context);
        File directory = file.getParentFile();
        if (directory == null || !(directory.exists() || directory.mkdirs())) {
            return -1;
        }
        File temporary = new File(directory, FILE_NAME + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(bytes);
            // Syncing before the replace makes sure the swapped-in file already has its contents
            // on disk.
            output.getFD().sync();
        } catch (Exception ignored) {
            temporary.delete();
            return -1;
        }
        if (!AtomicFiles.replace(temporary, file)) {
            temporary.delete();
            return -1;
        }
        // The revision always grows, even if the clock goes back. Example: if the previous
        // revision is 500 and the clock reads 400, the new revision is 501.
        long nextRevision = Math.max(System.currentTimeMillis(), revision(context) + 1);
        AppState.prefs(context).edit()
                .putLong(KEY_REVISION, nextRevision)
                .putBoolean(KEY_INITIALIZED, true)
                .apply();
        return nextRevision;
    }

    /**
     * sent counts SENT and PARTIAL originals, and partial counts derived copies. When
     * storageFailure is set, every other field is left at its default.
     */
    public static final class ApplySummary {
        int sent;
        int partial;
        int rejected;
        boolean storageFailure;
        String firstReason = "";
    }

    /**
     * message and rejected are never null after construction. applyResults reads item only for
     * PARTIAL outcomes whose key is no longer in the queue file.
     */
    public static final class SendResult {
        static final int SENT = 0;
        static final int PARTIAL = 1;
        static final int REJECTED = 2;
        static final int RETRY = 3;
        static final int AUTH = 4;
        static final int CSRF = 5;
        static final int PERMISSION = 6;

        final int kind;
        final String message;
        final JSONArray rejected;
        final boolean networkError;
        JSONObject item;

        public SendResult(
                int kind,
                String message,
                JSONArray rejected,
                boolean networkError
        ) {
            this.kind = kind;
            this.message = message == null ? "" : message;
            this.rejected = rejected == null ? new JSONArray() : rejected;
            this.networkError = networkError;
        }
    }
}
