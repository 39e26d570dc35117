/*
 * Downloads from a signed-in page: http(s) through DownloadManager with the portal's cookie and a
 * managed record, data: and blob: URLs saved to Downloads/ZIP-Sklad, and the managed downloads
 * the AndroidDownloads bridge lists and opens. The system's part is played by Robolectric's
 * DownloadManager (with the MIME type lookup the device has) and a downloads content provider.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStandIn;

/**
 * Installs SystemDownloads for this whole class, so every DownloadManager the app obtains during
 * these tests answers queries with the cursor built below.
 */
@Config(shadows = DownloadsTest.SystemDownloads.class)
public class DownloadsTest extends AppTestBase {
    /**
     * The device's DownloadManager: a query answers a cursor that starts before its first row and
     * has the media type column, which Robolectric's own cursor lacks.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Rebuilds each row of Robolectric's answer as id, status and media type; the media
            // type comes from the recorded request's MIME type through String.valueOf, so a
            // request without one reads as the text "null". The new cursor is returned before its
            // first row, so the app has to move it before reading, as on a device.
            Cursor rows = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_MEDIA_TYPE});
            // moveToFirst returns false on an empty answer, so no row is added and the app sees an
            // empty cursor.
            for (boolean row = rows.moveToFirst(); row; row = rows.moveToNext()) {
                long id = rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID));
                cursor.addRow(new Object[]{id, rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        String.valueOf(request(id).getMimeType())});
            }
            return cursor;
        }
    }

    /** The system's downloads provider: every finished download reads as one small file. */
    public static class DownloadsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("download", ".pdf");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(1);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * These four fields are set again by signIn before every test.
     */
    private PortalStandIn.Session alice;
    private MainActivity activity;
    private MainActivity.AndroidDownloadsBridge downloads;
    private String scope;

    @Before
    public void signIn() throws Exception {
        // The provider is registered under the authority "downloads" before the activity starts,
        // so the content URIs the app opens for finished downloads resolve to the one-byte file.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        // Row 0 of the system's download list belongs to another app; the app's own start at 1.
        context.getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("https://example.org/other.bin")));
        // Signing in happens after the extra enqueue above, so the app's first download gets id 1
        // and request(1) always refers to it.
        alice = portal.signIn("alice");
        activity = signedIn(alice);
        downloads = (MainActivity.AndroidDownloadsBridge) web(activity).getJavascriptInterface("AndroidDownloads");
        // A scope begins with the signed-in user's id; the checks against "99:warehouse:1" show
        // that a scope naming another user is neither listed nor opened.
        scope = alice.userId + ":warehouse:1";
    }

    /**
     * Reads the shadow of the request recorded under the given id from the application's
     * DownloadManager, giving the test the headers, MIME type and settable status of that
     * download.
     */
    private static ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class))
                .getRequest(id));
    }

    @Test
    public void managedDownloadIsListedWhenFinishedAndOpensWithReadGrant() throws Exception {
        String url = AppState.ORIGIN + "/files/42/download";
        // The metadata is a JSON string with filename, MIME type and title; the call reports true
        // once the request is handed to the DownloadManager.
        assertTrue(downloads.downloadManagedFile(url,
                "{\"filename\":\"Акт.pdf\",\"mime\":\"application/pdf\",\"title\":\"Акт сверки\"}", scope));
        idle();
        // The app's request carries the signed-in session's cookie in its Cookie header.
        assertTrue(request(1).getRequestHeaders().contains(Pair.create("Cookie", alice.cookie())));
        // A download that has not finished is left out: the list is ready but still empty.
        assertEquals("{\"ready\":true,\"files\":[]}", downloads.getManagedDownloads(scope));

        // Once request 1 is marked successful it is listed with the title from the metadata and
        // file_id 42, the number in its URL.
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        JSONArray files = new JSONObject(downloads.getManagedDownloads(scope)).getJSONArray("files");
        assertEquals("Акт сверки", files.getJSONObject(0).getString("title"));
        assertEquals(42, files.getJSONObject(0).getInt("file_id"));
        // Opening by the id "1" starts an ACTION_VIEW intent with the PDF type and a read grant on
        // its URI.
        assertTrue(downloads.openManagedDownload("1", scope));
        idle();
        Intent viewer = nextStarted(activity, Intent.ACTION_VIEW);
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("{\"ready\":false}", downloads.getManagedDownloads("99:warehouse:1"));
        assertFalse(downloads.openManagedDownload("1", "99:warehouse:1"));
        // After a new page starts loading, even the scope that worked above reads as not ready.
        web(activity).getWebViewClient().onPageStarted(webView(activity), AppState.HOME_URL, null);
        assertEquals("{\"ready\":false}", downloads.getManagedDownloads(scope));
    }

    @Test
    public void dataAndBlobUrlsAreSavedToDownloadsAndBadOnesFail() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The same stream is registered for row ids 1 to 9 of the Downloads collection, so
        // whichever of those ids the inserts get, the bytes written land in saved.
        for (int row = 1; row < 10; row++) {
            shadowOf(context.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row), saved);
        }
        // A base64 data URL of "a;b" (flag 0 is Base64.DEFAULT) with an empty MIME type; the file
        // name comes from the Content-Disposition header.
        web(activity).getDownloadListener().onDownloadStart("data:text/csv;base64,"
                + android.util.Base64.encodeToString("a;b".getBytes(StandardCharsets.UTF_8), 0),
                "UA", "attachment; filename=\"report.csv\"", "", 0);
        // The data URL is written on a worker thread, so the stream is read only after the workers
        // finish.
        joinWorkers();
        assertEquals("a;b", saved.toString("UTF-8"));
        ContentValues row = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("report.csv", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/ZIP-Sklad", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));

        // A blob URL on the portal's origin is handed to script on the page: the app evaluates
        // JavaScript that refers to AndroidDownloads.saveDataUrl, and the test then makes that
        // call itself with a percent-encoded data URL.
        web(activity).getDownloadListener().onDownloadStart(AppState.ORIGIN.replace("https", "blob") + "/5f1c",
                "UA", "attachment; filename=\"scan.txt\"", "text/plain", 0);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("AndroidDownloads.saveDataUrl"));
        downloads.saveDataUrl("data:text/plain,%D0%BE%D0%BA", "scan.txt", "text/plain");
        idle();
        // The success toast names the public folder and the saved file name.
        assertEquals("Файл сохранён: Загрузки/ZIP-Sklad/scan.txt", ShadowToast.getTextOfLatestToast());

        // A data URL without the comma and payload part ends in the failure toast instead of a
        // saved file.
        downloads.saveDataUrl("data:text/plain", "bad.txt", "text/plain");
        idle();
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
    }
}
