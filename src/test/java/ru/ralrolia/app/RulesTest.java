/*
 * The rules the jobs rest on: how a server answer is classified, cookies merged, queue copies
 * merged and derived, retries spaced, download names and managed file ids read, URLs and scopes
 * accepted, and page loads tracked.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static int kind(int code, String location, String body) {
        // Only the kind of the result is compared. The fixed last argument "b1" is the key of the
        // batch being sent, which an offline_ack in the body must match.
        return NotificationPollReceiver.classify(code, location, body, "b1").kind;
    }

    @Test
    public void serverAnswersAreClassified() {
        // Together these cases fix the kind codes. 4 is for a 401 or a redirect to /login. 6 is
        // for error_kind permission, even under 200, and 5 for error_kind csrf. 2 is for a 400
        // with no known kind or a body with status error. 3 is for a redirect elsewhere, a 503, an
        // unlisted 4xx such as 418, or an ack carrying another key. 0 is an applied ack for this
        // key, and 1 a partial one.
        assertEquals(4, kind(401, null, ""));
        assertEquals(6, kind(200, null, "{\"error_kind\":\"permission\"}"));
        assertEquals(4, kind(302, "/login?next=/", ""));
        assertEquals(3, kind(302, "/home", ""));
        assertEquals(5, kind(400, null, "{\"error_kind\":\"csrf\"}"));
        assertEquals(2, kind(400, null, "{}"));
        assertEquals(0, kind(200, null, "{\"status\":\"ok\",\"offline_ack\":{\"key\":\"b1\",\"status\":\"applied\"}}"));
        // The same applied ack counts as sent only when its key equals the one passed in. With key
        // b2 instead of b1 it falls to kind 3, like a 503.
        assertEquals(3, kind(200, null, "{\"status\":\"ok\",\"offline_ack\":{\"key\":\"b2\",\"status\":\"applied\"}}"));
        assertEquals(2, kind(200, null, "{\"status\":\"error\",\"rejected\":[]}"));
        assertEquals(3, kind(503, null, ""));
        assertEquals(3, kind(418, null, ""));
        // For a partial ack, the message joins the reasons of the rejected entries with "; ". The
        // entry with no reason adds nothing, and the entry with a reason but no item_id still adds
        // its reason, so a, none and b give "a; b".
        OfflineQueueStore.SendResult partial = NotificationPollReceiver.classify(200, null,
                "{\"status\":\"ok\",\"offline_ack\":{\"key\":\"b1\",\"status\":\"partial\"},"
                        + "\"rejected\":[{\"item_id\":\"1\",\"reason\":\"a\"},{\"item_id\":\"2\"},{\"reason\":\"b\"}]}", "b1");
        assertEquals(1, partial.kind);
        assertEquals("a; b", partial.message);
        // A 413 gets a fixed message whatever the body holds.
        assertEquals("Файл слишком большой для сервера", NotificationPollReceiver.classify(413, null, "", "b1").message);
    }

    @Test
    public void cookiesMergeLaterValuesInFirstSeenOrder() {
        // The first pair of the Set-Cookie value replaces sid where it already stood, and the Path
        // attribute is not kept, so "sid=a; x=1" becomes "sid=b; x=1". A null list leaves the
        // cookie unchanged.
        assertEquals("sid=b; x=1", NotificationPollReceiver.mergeSessionCookie("sid=a; x=1", List.of("sid=b; Path=/")));
        assertEquals("sid=a", NotificationPollReceiver.mergeSessionCookie("sid=a", null));
    }

    private static JSONObject item(String key, String owner) throws Exception {
        return new JSONObject().put("offlineBatchId", key).put("userId", owner);
    }

    @Test
    public void queueCopiesMergePerUserAndRejectedCopiesKeepTheirLines() throws Exception {
        // From the first array only entries of other users survive: x stays, y belongs to u1, and
        // s is named in the third array. From the second array only u1's entry z survives, not w.
        // The result is x followed by z.
        JSONArray merged = OfflineQueueStore.mergeForWrite(
                new JSONArray().put(item("x", "u2")).put(item("y", "u1")).put(item("s", "u2")),
                new JSONArray().put(item("z", "u1")).put(item("w", "u2")),
                new JSONArray().put("s"), "u1", false);
        assertEquals(2, merged.length());
        assertEquals("x", merged.getJSONObject(0).getString("offlineBatchId"));
        assertEquals("z", merged.getJSONObject(1).getString("offlineBatchId"));

        // The body is a list of [name, value] pairs, in which each item_id[] line is followed by
        // its quantity[] line.
        JSONObject original = new JSONObject().put("offlineBatchId", "b1").put("body", new JSONArray(
                "[[\"item_id[]\",\"a\"],[\"quantity[]\",\"1\"],[\"item_id[]\",\"b\"],[\"quantity[]\",\"2\"],[\"note\",\"n\"]]"));
        // With only item b rejected, the copy keeps b with its quantity and the non-item note,
        // drops a and its quantity, and appends a fourth pair whose value is the copy's own new
        // batch id. parentBatchId points back to b1.
        JSONObject copy = OfflineQueueStore.deriveRejected(original,
                new JSONArray("[{\"item_id\":\"b\",\"reason\":\"r\"}]"), "r", 5L);
        JSONArray body = copy.getJSONArray("body");
        assertEquals("[[\"item_id[]\",\"b\"],[\"quantity[]\",\"2\"],[\"note\",\"n\"]]",
                new JSONArray().put(body.get(0)).put(body.get(1)).put(body.get(2)).toString());
        assertEquals(copy.getString("offlineBatchId"), body.getJSONArray(3).getString(1));
        assertEquals("b1", copy.getString("parentBatchId"));
    }

    @Test
    public void retriesBackOffExponentiallyUpToAnHour() {
        Context context = RuntimeEnvironment.getApplication();
        AppState.updateIdentity(context, "1", "s1");
        AppState.saveSessionCookie(context, "session=x");
        // A signed-in identity, a session cookie and a one-entry queue are set up first. Each
        // schedule call below then queues one job, whose delay is read from the first pending job.
        OfflineQueueStore.write(context, new JSONArray().put(new JSONObject()));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Each call doubles the delay, starting at 30 s: 30, 60, 120, 240, 480, 960 and 1920 s.
        // The next doubling would give 3840 s and is capped at 3600 s.
        long[] expected = {30_000L, 60_000L, 120_000L, 240_000L, 480_000L, 960_000L, 1_920_000L, 3_600_000L};
        for (long delay : expected) {
            NotificationPollReceiver.schedule(context, true);
            assertEquals(delay, scheduler.getAllPendingJobs().get(0).getMinLatencyMillis());
        }
        // After resetBackoff, the next delay starts again at 30 s.
        NotificationPollReceiver.resetBackoff(context);
        NotificationPollReceiver.schedule(context, true);
        assertEquals(30_000L, scheduler.getAllPendingJobs().get(0).getMinLatencyMillis());
    }

    @Test
    public void downloadNamesAndManagedFileIds() {
        // filename* wins over the plain filename, and its UTF-8 percent escapes are decoded, so
        // %20 gives a space.
        assertEquals("a b.pdf", DownloadNames.fromDisposition(
                "attachment; filename=\"x.pdf\"; filename*=UTF-8''a%20b.pdf", null, null));
        // The language tag between the two quotes ('ru') does not affect the decoded name.
        assertEquals("Акт.pdf", DownloadNames.fromDisposition(
                "attachment; filename*=UTF-8'ru'%D0%90%D0%BA%D1%82.pdf", null, null));
        // Escaped quotes inside the name turn into underscores: say "hi".txt becomes say _hi_.txt.
        assertEquals("say _hi_.txt", DownloadNames.fromDisposition("attachment; filename=\"say \\\"hi\\\".txt\"", null, null));
        // Without a disposition header, the last path segment of the URL is used.
        assertEquals("report.csv", DownloadNames.fromDisposition(null, "https://inventory.example/x/report.csv", null));
        // The leading dots are dropped and the slash becomes an underscore.
        assertEquals("etc_passwd", DownloadNames.sanitize("..etc/passwd", null));
        // The 204-character name is cut to 120 characters and keeps its .pdf extension.
        String longName = DownloadNames.sanitize("x".repeat(200) + ".pdf", null);
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith(".pdf"));

        // The id is the number after files/. It is still found behind an /api prefix and with a
        // trailing segment after download. A fragment, plain http, an explicit port or another
        // host each give 0.
        assertEquals(42L, DownloadLibrary.managedFileId("https://inventory.example/api/files/42/download/3"));
        assertEquals(0L, DownloadLibrary.managedFileId("https://inventory.example/files/42/download#x"));
        assertEquals(0L, DownloadLibrary.managedFileId("http://inventory.example/files/42/download"));
        assertEquals(0L, DownloadLibrary.managedFileId("https://inventory.example:8443/files/42/download"));
        assertEquals(0L, DownloadLibrary.managedFileId("https://other.example/files/42/download"));
    }

    @Test
    public void internalUrlsAndOfflineScopes() {
        // A relative path counts as internal, but a protocol-relative //host does not. A subdomain
        // such as m.inventory.example passes, while a host that merely ends in the same letters
        // fails, and so does a non-http scheme.
        assertTrue(AppState.isInternalUrl("/items"));
        assertFalse(AppState.isInternalUrl("//evil.example/items"));
        assertTrue(AppState.isInternalUrl("https://m.inventory.example/"));
        assertFalse(AppState.isInternalUrl("https://evilinventory.example/"));
        assertFalse(AppState.isInternalUrl("ftp://inventory.example/"));
        // A relative path is prefixed with ORIGIN, and an empty string gives HOME_URL.
        assertEquals(AppState.ORIGIN + "/items", AppState.normalizeInternalUrl("/items"));
        assertEquals(AppState.HOME_URL, AppState.normalizeInternalUrl(""));

        // A scope has three colon-separated parts with a lowercase role. An optional fourth part
        // starting with v2- is accepted with 16 hex characters and rejected with 4, and a
        // capitalised role fails.
        assertTrue(OfflineScope.isValid("1:warehouse:1"));
        assertTrue(OfflineScope.isValid("1:warehouse:1:v2-0123456789abcdef"));
        assertFalse(OfflineScope.isValid("1:Warehouse:1"));
        assertFalse(OfflineScope.isValid("1:warehouse:1:v2-0123"));
    }

    @Test
    public void pageLoadsAreTrackedPerGeneration() {
        PageLoadState load = new PageLoadState();
        // start returns a generation number. finish for a different URL is ignored. follow moves
        // the awaited URL to the redirect target, and failing that target ends the wait, so a
        // later commit of it returns false.
        int first = load.start("https://inventory.example/");
        assertTrue(load.isWaiting(first));
        assertFalse(load.finish("https://inventory.example/other"));
        assertTrue(load.follow("https://inventory.example/login"));
        assertTrue(load.fail("https://inventory.example/login"));
        assertFalse(load.commit("https://inventory.example/login"));
        assertFalse(load.isWaiting(first));
        // A new start makes the first generation stale. Committing the current URL returns true
        // and ends the wait for the second generation.
        int second = load.start("https://inventory.example/");
        assertFalse(load.isWaiting(first));
        assertTrue(load.commit("https://inventory.example/"));
        assertFalse(load.isWaiting(second));
    }
}
