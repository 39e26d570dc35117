/*
 * The offline bridges a signed-in page uses: AndroidOfflineQueue, AndroidOfflineCatalog and
 * AndroidOfflineContent with its paged archives.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import portal.PortalStandIn;

public class OfflineBridgesTest extends AppTestBase {
    /**
     * Returns the bridge registered under the given JavaScript name; each test casts it to the
     * bridge type it checks.
     */
    private static Object bridge(MainActivity activity, String name) {
        return web(activity).getJavascriptInterface(name);
    }

    /**
     * Builds a JSON array of count objects with ids 0 to count - 1, each followed by the raw
     * fields text, which has to start with a comma when it is not empty; items(2, "") gives
     * [{"id":0},{"id":1}].
     */
    private static String items(int count, String fields) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(fields).append('}');
        return json.append(']').toString();
    }

    @Test
    public void queueSavesWithUserSchedulesSyncAndChecksRevision() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        MainActivity.AndroidOfflineQueueBridge queue =
                (MainActivity.AndroidOfflineQueueBridge) bridge(signedIn(alice), "AndroidOfflineQueue");
        // Saving returns the new revision as a string, schedules one sync job and stamps each item
        // with the signed-in user's id.
        String revision = queue.saveOfflineQueue("[{\"offlineBatchId\":\"q1\",\"url\":\"/write_off_mass\",\"body\":[]}]");
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        JSONObject state = new JSONObject(queue.getState());
        assertEquals(Long.parseLong(revision), state.getLong("revision"));
        assertEquals(alice.userId, state.getJSONArray("queue").getJSONObject(0).getString("userId"));

        // A conditional save with a revision one below the current one is refused as conflict;
        // with the current revision the empty array is saved, a larger revision comes back and the
        // store is left empty.
        assertEquals("conflict", queue.saveOfflineQueueIfRevision("[]", Long.toString(Long.parseLong(revision) - 1)));
        assertTrue(Long.parseLong(queue.saveOfflineQueueIfRevision("[]", revision)) > Long.parseLong(revision));
        assertEquals(0, OfflineQueueStore.read(context).length());
    }

    @Test
    public void catalogKeepsCatalogFieldsForItsScopeOnly() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        MainActivity activity = signedIn(alice);
        // A signed-in page gets a script that calls saveCatalogScoped, so the catalog is saved
        // under the page's scope.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("bridge.saveCatalogScoped("));
        MainActivity.AndroidOfflineCatalogBridge catalog =
                (MainActivity.AndroidOfflineCatalogBridge) bridge(activity, "AndroidOfflineCatalog");
        String scope = alice.userId + ":warehouse:1";
        // Only id and name are kept from each item, price and unique are dropped; the catalog
        // without a scope stays empty, and a scope naming user 99 is refused as no_session.
        assertEquals("{\"saved\":true,\"count\":1}", catalog.saveCatalogScoped(
                "[{\"id\":7,\"name\":\"Болт М8\",\"price\":5,\"unique\":\"yes\"}]", scope));
        JSONObject item = new JSONObject(catalog.getCatalogScoped(scope)).getJSONArray("items").getJSONObject(0);
        assertEquals("{\"id\":7,\"name\":\"Болт М8\"}", item.toString());
        assertEquals("{}", catalog.getCatalog());
        assertEquals("{\"saved\":false,\"reason\":\"no_session\"}", catalog.saveCatalogScoped("[]", "99:warehouse:1"));

        // clearCatalog also empties the scoped catalog, and a catalog of 10001 items is refused as
        // too_many_items.
        catalog.clearCatalog();
        assertEquals("{}", catalog.getCatalogScoped(scope));
        assertEquals("{\"saved\":false,\"reason\":\"too_many_items\"}", catalog.saveCatalog(items(10001, "")));
    }

    @Test
    public void contentTruncatesClearsAndArchivesPageByPage() throws Exception {
        PortalStandIn.Session alice = portal.signIn("alice");
        MainActivity.AndroidOfflineContentBridge content =
                (MainActivity.AndroidOfflineContentBridge) bridge(signedIn(alice), "AndroidOfflineContent");
        // Of 241 chat items, 240 are kept and the answer reports truncated: true.
        assertEquals("{\"saved\":true,\"count\":240,\"truncated\":true}",
                content.save("chat", items(241, ",\"text\":\"Привет\"")));
        assertEquals(240, new JSONObject(content.get("chat")).getJSONArray("items").length());
        // Blank tags are removed on save, so only "склад" is left of the two.
        content.save("knowledge", "[{\"id\":1,\"title\":\"Приёмка\",\"tags\":[\"склад\",\" \"]}]");
        assertEquals("[\"склад\"]", new JSONObject(content.get("knowledge"))
                .getJSONArray("items").getJSONObject(0).getJSONArray("tags").toString());
        content.clear("chat");
        assertEquals("{}", content.get("chat"));

        String scope = alice.userId + ":warehouse:1";
        // The archive announces 3 items; page 2 is refused as missing_page while page 1 is not
        // stored yet, and after page 1 arrives, finishing with 2 pages succeeds with a count of 3,
        // two items plus one.
        assertTrue(new JSONObject(content.beginArchive("chat", "v1", scope, 3)).getBoolean("saved"));
        assertTrue(new JSONObject(content.putArchivePage("chat", "v1", 0, items(2, ""))).getBoolean("saved"));
        assertEquals("missing_page", new JSONObject(content.putArchivePage("chat", "v1", 2, "[]")).getString("reason"));
        content.putArchivePage("chat", "v1", 1, items(1, ",\"text\":\"последняя\""));
        assertTrue(new JSONObject(content.finishArchive("chat", "v1", 2)).getBoolean("saved"));
        assertEquals(3, new JSONObject(content.getArchiveMeta("chat", scope)).getInt("count"));
        assertEquals("последняя", new JSONArray(content.getArchivePage("chat", scope, 1)).getJSONObject(0).getString("text"));

        content.beginArchive("knowledge", "k1", scope, 5);
        content.putArchivePage("knowledge", "k1", 0, items(2, ""));
        // Finishing with one page of 2 items when 5 were announced is refused as
        // incomplete_archive, and the archive's metadata then has no count.
        assertEquals("incomplete_archive", new JSONObject(content.finishArchive("knowledge", "k1", 1)).getString("reason"));
        assertFalse(new JSONObject(content.getArchiveMeta("knowledge", scope)).has("count"));
    }
}
