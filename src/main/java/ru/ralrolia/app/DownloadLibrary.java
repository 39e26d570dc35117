/*
 * Keeps a JSON index of downloads taken from the app's own file URLs, stored as
 * managed-downloads.json in the given directory. record builds an entry, puts it in front of the
 * existing list and writes the result; entries and entry read the list back, filtered by offline
 * scope. Reads fall back to a .previous backup that write keeps while swapping files. Both the
 * file size and the entry count are capped. Instance and class locks serialise all access, so
 * separate instances over the same file do not interleave.
 */
package ru.ralrolia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadLibrary {
    /**
     * Caps the index at 1 MiB and 300 entries: read treats anything larger as empty, and record
     * stops adding past 300.
     */
    private static final int MAX_BYTES = 1048576;
    private static final int MAX_ENTRIES = 300;
    private final File index;
    public DownloadLibrary(File directory) { index = new File(directory, "managed-downloads.json"); }
    private JSONArray read() {
        // When the index file is missing, the .previous copy is read instead.
        File source = index.isFile() ? index : new File(index.getParentFile(),
            index.getName() + ".previous");
        if (!source.isFile() || source.length() > MAX_BYTES) return new JSONArray();
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] data = new byte[(int) source.length()];
            int read = 0;
            while (read < data.length) {
                int count = input.read(data, read, data.length - read);
                if (count <= 0) break;
                read += count;
            }
            // A short read or a list longer than MAX_ENTRIES yields an empty list rather than a
            // partial one; parse errors do the same.
            if (read != data.length) return new JSONArray();
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            return array.length() <= MAX_ENTRIES ? array : new JSONArray();
        } catch (Exception ignored) { return new JSONArray(); }
    }
    private void write(JSONArray payload) throws IOException {
        File parent = index.getParentFile();
        // The write is skipped without notice if the directory cannot be created or the encoded
        // list exceeds MAX_BYTES.
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) return;
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) return;
        File temporary = new File(parent, index.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            // sync flushes the bytes to storage before any rename, so the swap below only ever
            // installs a fully written file.
            output.getFD().sync();
        }
        File backup = new File(parent, index.getName() + ".previous");
        if (backup.exists() && index.exists()) backup.delete();
        // Swap order: the current index becomes the backup, the temporary file becomes the index,
        // then the backup is deleted. If the second rename fails, the backup is renamed back so
        // the old list stays readable.
        if (index.exists() && !index.renameTo(backup)) {
            temporary.delete();
            return;
        }
        if (temporary.renameTo(index)) {
            backup.delete();
            return;
        }
        backup.renameTo(index);
        temporary.delete();
    }
    public static long managedFileId(String value) {
        if (!trustedPage(value)) return 0L;
        try {
            URI url = new URI(value);
            // Accepts paths such as /files/42/download or /api/files/42/download/3, where the ids
            // are positive and there is no fragment.
            if (url.getFragment() != null || !url.getPath()
                .matches("(?:/api)?/files/[1-9][0-9]*/download(?:/[1-9][0-9]*)?"))
                return 0L;
            // Stripping /api leaves /files/42/download/3, which splits into "", files, 42,
            // download and 3, so parts[2] is the file id 42.
            String path = url.getPath().startsWith("/api/")
                ? url.getPath().substring(4) : url.getPath();
            String[] parts = path.split("/");
            return Long.parseLong(parts[2]);
        } catch (Exception ignored) { return 0L; }
    }
    /**
     * Replaces NUL characters with spaces, trims, then cuts to length; null becomes an empty
     * string.
     */
    private static String limited(String value, int length) {
        String text = value == null ? "" : value.replace('\0', ' ').trim();
        return text.length() <= length ? text : text.substring(0, length);
    }
    public static boolean trustedPage(String value) {
        try {
            URI url = new URI(value);
            // Requires https, the app host in any letter case, the default port or 443, and no
            // user info; input that cannot be parsed returns false.
            return "https".equalsIgnoreCase(url.getScheme()) &&
                AppState.HOST.equalsIgnoreCase(url.getHost()) &&
                (url.getPort() == -1 || url.getPort() == 443) &&
                url.getUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }
    public synchronized void record(
        long downloadId,
        String url,
        String filename,
        String mime,
        String scope,
        String session,
        JSONObject details
    ) {
        // The class lock is taken inside the instance lock, so two instances never read and
        // rewrite the shared file at the same time.
        synchronized (DownloadLibrary.class) {
            long fileId = managedFileId(url);
            // Nothing is stored unless the download id is positive, the URL yields a file id, the
            // scope passes OfflineScope.isValid and a session is given.
            if (downloadId < 1 || fileId < 1 || !OfflineScope.isValid(scope) ||
                session == null || session.isEmpty()) return;
            try {
                JSONObject value = new JSONObject();
                value.put("download_id", downloadId).put("file_id", fileId)
                    .put("scope", scope).put("session", limited(session, 180))
                    .put("filename", limited(filename, 255))
                    .put("mime", limited(mime, 120))
                    .put("created_at", System.currentTimeMillis());
                if (details != null) {
                    value.put("title", limited(details.optString("title"), 200));
                    value.put("category", limited(details.optString("category"), 120));
                    // Missing or negative numeric details are stored as 0.
                    value.put("category_id", Math.max(0L, details.optLong("category_id")));
                    value.put("version_id", Math.max(0L, details.optLong("version_id")));
                }
                // The new entry goes first. Older entries follow in their stored order, skipping
                // any with the same download id, until 300 are kept, so re-recording a download
                // moves it to the front.
                JSONArray source = read(), list = new JSONArray().put(value);
                for (int index = 0; index < source.length() && list.length() < MAX_ENTRIES;
                     index++) {
                    JSONObject previous = source.optJSONObject(index);
                    if (previous != null && previous.optLong("download_id") != downloadId) {
                        list.put(previous);
                    }
                }
                write(list);
            } catch (Exception ignored) { }
        }
    }
    public synchronized List<JSONObject> entries(String scope) {
        synchronized (DownloadLibrary.class) {
            ArrayList<JSONObject> result = new ArrayList<>();
            if (!OfflineScope.isValid(scope)) return result;
            JSONArray source = read();
            for (int index = 0; index < source.length(); index++) {
                JSONObject value = source.optJSONObject(index);
                if (value == null || !scope.equals(value.optString("scope"))) continue;
                if (value.optLong("download_id") > 0) {
                    try {
                        // Each entry is copied through its JSON text, so callers can change the
                        // returned objects without affecting later reads.
                        result.add(new JSONObject(value.toString()));
                    } catch (Exception ignored) { }
                }
            }
            return result;
        }
    }
    /**
     * Scans the scope's entries in order and returns null when none has that download id.
     */
    public synchronized JSONObject entry(String scope, long id) {
        for (JSONObject value : entries(scope)) {
            if (value.optLong("download_id") == id) return value;
        }
        return null;
    }
}
