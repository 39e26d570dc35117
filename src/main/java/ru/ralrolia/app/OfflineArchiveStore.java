/*
 * Keeps paged JSON archives on disk, one per scope and kind ("chat" or "knowledge"), under a root
 * where each scope gets a folder named by the SHA-256 of the scope. A writer calls begin, then put
 * for pages 0, 1, 2 and so on in order, then finish. begin records a staging.json that points at a
 * generation folder named by the digest of the version, put appends pages and advances that
 * generation's meta.json, and finish marks it complete, copies it to current.json and drops other
 * generations. Readers use meta and page, which see only completed archives through current.json.
 * Every public method synchronizes on one static lock, and prune keeps other scopes within age,
 * revision, count and size limits.
 */
package ru.ralrolia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineArchiveStore {
    static final int MAX_SCOPES = 4;
    static final int PAGE_LIMIT = 8 * 1024 * 1024;
    /**
     * Total cap is 1 GiB across all scopes, one archive is capped at 256 MiB, and a scope folder
     * untouched for more than 604,800,000 ms (seven days) is removed by prune.
     */
    static final long TOTAL_LIMIT = 1024L * 1024L * 1024L, ARCHIVE_LIMIT = 256L * 1024L * 1024L, MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int MAX_PAGES = 100000;
    /**
     * Static, so all instances in the process share it and every file operation here is
     * serialized.
     */
    private static final Object LOCK = new Object();
    private final File root;

    public OfflineArchiveStore(File base) {
        root = new File(base, "offline/archives");
    }

    /**
     * Calling again with the same version resumes the run: the existing generation meta is reused
     * when scope, version and total match, so pages already stored are kept.
     */
    public JSONObject begin(String kind, String version, String scope, int total) {
        synchronized (LOCK) {
            try {
                if (version == null || version.isEmpty() || version.length() > 200 || total < 0) {
                    return failure("invalid_archive");
                }
                File folder = folder(kind, scope);
                // With no incoming bytes this only clears stale or lower-revision scopes and
                // checks that current usage already fits the total cap.
                if (!prune(scope, false, 0)) {
                    return failure("storage_limit");
                }
                String generationName = digest(version);
                File generation = new File(folder, generationName);
                File metaFile = new File(generation, "meta.json");
                if (metaFile.isFile()) {
                    JSONObject meta = new JSONObject(read(metaFile, 64 * 1024));
                    // The generation name comes from the version alone, so a different scope hash
                    // collision or a changed total under the same version is refused rather than
                    // mixing pages.
                    if (!scope.equals(meta.optString("scope")) || !version.equals(meta.optString("version")) || total != meta.optInt("total", -1)) {
                        return failure("version_changed");
                    }
                    // Rewriting staging.json points later put and finish calls at this generation.
                    write(new File(folder, "staging.json"), meta.toString(), 64 * 1024);
                    return meta.put("saved", true);
                }
                JSONObject meta = new JSONObject().put("scope", scope).put("version", version).put("total", total).put("pageCount", 0).put("count", 0).put("bytes", 0).put("generation", generationName).put("complete", false);
                write(metaFile, meta.toString(), 64 * 1024);
                write(new File(folder, "staging.json"), meta.toString(), 64 * 1024);
                return meta.put("saved", true);
            } catch (Exception error) {
                return failure(error.getMessage());
            }
        }
    }

    /**
     * Pages must arrive strictly in order. With pageCount 3, index 1 is compared against the
     * stored file (identical gives success, different gives version_changed), index 3 is appended,
     * and index 4 fails with missing_page.
     */
    public JSONObject put(String kind, String version, String scope, int index, String pageJson) {
        synchronized (LOCK) {
            try {
                if (index < 0 || index >= MAX_PAGES || pageJson == null || pageJson.length() > PAGE_LIMIT) {
                    return failure("storage_limit");
                }
                File folder = folder(kind, scope);
                // stage throws IllegalStateException("version_changed") on a version mismatch; the
                // catch below turns its message into the failure reason.
                JSONObject meta = stage(folder, version);
                File generation = new File(folder, meta.getString("generation"));
                File page = new File(generation, index + ".json");
                int pageCount = meta.getInt("pageCount");
                if (index < pageCount) {
                    return pageJson.equals(read(page, PAGE_LIMIT)) ? success() : failure("version_changed");
                }
                if (meta.optBoolean("complete") || index != pageCount) {
                    return failure("missing_page");
                }
                JSONArray rows = new JSONArray(pageJson);
                if (rows.length() > 50) {
                    return failure("invalid_page");
                }
                // The earlier check counted chars, but UTF-8 can need more bytes than chars, so
                // the byte size is checked against PAGE_LIMIT again.
                int pageBytes = pageJson.getBytes(StandardCharsets.UTF_8).length;
                long bytes = meta.getLong("bytes") + pageBytes;
                if (bytes > ARCHIVE_LIMIT || pageBytes > PAGE_LIMIT) {
                    return failure("storage_limit");
                }
                // The extra 64 KiB leaves room for the meta.json rewrites that follow.
                if (!prune(scope, false, pageBytes + 64 * 1024)) {
                    return failure("storage_limit");
                }
                // The page is written before meta; if the meta write fails, pageCount has not
                // advanced, so retrying the same index overwrites the page.
                write(page, pageJson, PAGE_LIMIT);
                meta.put("pageCount", index + 1).put("count", meta.getInt("count") + rows.length()).put("bytes", bytes);
                write(new File(generation, "meta.json"), meta.toString(), 64 * 1024);
                return success();
            } catch (Exception error) {
                return failure(error.getMessage());
            }
        }
    }

    public JSONObject finish(String kind, String version, String scope, int pageCount) {
        synchronized (LOCK) {
            try {
                File folder = folder(kind, scope);
                JSONObject meta = stage(folder, version);
                // count is summed from row counts in put, so it must equal the total declared in
                // begin.
                if (pageCount != meta.getInt("pageCount") || meta.getInt("count") != meta.getInt("total")) {
                    return failure("incomplete_archive");
                }
                File generation = new File(folder, meta.getString("generation"));
                for (int i = 0; i < pageCount; i++) {
                    File page = new File(generation, i + ".json");
                    if (!page.isFile() || page.length() > PAGE_LIMIT) {
                        return failure("missing_page");
                    }
                }
                meta.put("complete", true).put("savedAt", System.currentTimeMillis());
                write(new File(generation, "meta.json"), meta.toString(), 64 * 1024);
                // current.json is written only after the generation meta is marked complete,
                // because readers trust current.json alone.
                write(new File(folder, "current.json"), meta.toString(), 64 * 1024);
                // Drop older generations of this archive.
                File[] entries = folder.listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        // Only 64-hex-digit names match generation folders, so current.json,
                        // staging.json and .tmp files are left in place.
                        if (entry.isDirectory() && entry.getName().matches("[a-f0-9]{64}") && !entry.equals(generation)) {
                            deleteWithin(entry);
                        }
                    }
                }
                // Touching the scope folder keeps it fresh for prune's age check and newest-first
                // ordering.
                folder.getParentFile().setLastModified(System.currentTimeMillis());
                // Other scopes are capped here; the boolean result is ignored since the archive is
                // already committed.
                prune(scope, true, 0);
                return success();
            } catch (Exception error) {
                return failure(error.getMessage());
            }
        }
    }

    /**
     * Returns an empty object when current.json is missing or unreadable, is incomplete, or names
     * another scope.
     */
    public JSONObject meta(String kind, String scope) {
        synchronized (LOCK) {
            try {
                JSONObject meta = new JSONObject(read(new File(folder(kind, scope), "current.json"), 64 * 1024));
                return scope.equals(meta.optString("scope")) && meta.optBoolean("complete") ? meta : new JSONObject();
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }
    }

    public String page(String kind, String scope, int index) {
        synchronized (LOCK) {
            try {
                // Java monitors are reentrant, so calling meta while holding LOCK does not block.
                JSONObject meta = meta(kind, scope);
                if (index < 0 || index >= meta.optInt("pageCount")) {
                    return "[]";
                }
                File generation = new File(folder(kind, scope), meta.getString("generation"));
                return read(new File(generation, index + ".json"), PAGE_LIMIT);
            } catch (Exception ignored) {
                return "[]";
            }
        }
    }

    /**
     * A folder whose scope cannot be read yields "" and so is deleted too.
     */
    public void retainUser(String userId) {
        synchronized (LOCK) {
            File[] users = root.listFiles();
            if (users == null) {
                return;
            }
            for (File user : users) {
                if (!storedScope(user).startsWith(userId + ":")) {
                    deleteWithin(user);
                }
            }
        }
    }

    public void clearAll() {
        synchronized (LOCK) {
            // The root directory itself is removed along with its contents.
            deleteWithin(root);
        }
    }

    // Removes stale or outdated scopes, optionally caps their number, then evicts the oldest
    // until the incoming bytes fit into the total limit.
    private boolean prune(String scope, boolean enforceLimit, long incomingBytes) throws NoSuchAlgorithmException {
        File ownUser = new File(root, digest(scope));
        String userId = scope.split(":")[0];
        long now = System.currentTimeMillis();
        ArrayList<File> users = new ArrayList<>();
        File[] entries = root.listFiles();
        if (entries != null) {
            for (File user : entries) {
                // The caller's own scope folder is never deleted or evicted here.
                if (!user.isDirectory() || user.equals(ownUser)) {
                    continue;
                }
                String storedScope = storedScope(user);
                // && binds tighter than ||: a folder goes if it belongs to the same user with a
                // lower revision, or if it is older than seven days for any user.
                if (storedScope.startsWith(userId + ":") && revision(storedScope) < revision(scope) || now - user.lastModified() > MAX_AGE_MS) {
                    deleteWithin(user);
                } else {
                    users.add(user);
                }
            }
        }
        // Newest first, so eviction from the end of the list removes the least recently modified
        // folders.
        Collections.sort(users, Comparator.comparingLong(File::lastModified).reversed());
        if (enforceLimit) {
            // Starting at MAX_SCOPES - 1 keeps the three newest other scopes; with the caller's
            // own scope that makes four.
            for (int i = MAX_SCOPES - 1; i < users.size(); i++) {
                deleteWithin(users.get(i));
            }
        }
        long total = sizeOf(root);
        for (int i = users.size() - 1; total + incomingBytes > TOTAL_LIMIT && i >= 0; i--) {
            File user = users.get(i);
            long size = sizeOf(user);
            deleteWithin(user);
            // Size is subtracted only when the folder is fully gone, so a partial delete leaves
            // the total overstated and eviction continues.
            if (!user.exists()) {
                total -= size;
            }
        }
        // Fails when the caller's own data plus the incoming bytes still exceed the cap after
        // every other scope has been tried.
        return total + incomingBytes <= TOTAL_LIMIT;
    }

    // Parses the number between ":v" and the following '-' of a scope; 0 if absent.
    private static long revision(String scope) {
        // For "abc:v12-x", ":v" is at 3 and the next '-' at 7, so "12" is parsed. A missing '-'
        // makes substring throw, which gives 0.
        try {
            if (scope.contains(":v")) {
                return Long.parseLong(scope.substring(scope.indexOf(":v") + 2, scope.indexOf('-', scope.indexOf(":v"))));
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * staging.json only locates the generation; the returned object is that generation's
     * meta.json, which holds the page and row counts.
     */
    private JSONObject stage(File folder, String version) throws IOException, JSONException {
        JSONObject staging = new JSONObject(read(new File(folder, "staging.json"), 64 * 1024));
        if (!version.equals(staging.optString("version"))) {
            throw new IllegalStateException("version_changed");
        }
        return new JSONObject(read(new File(new File(folder, staging.getString("generation")), "meta.json"), 64 * 1024));
    }

    /**
     * The layout is root/<sha256(scope)>/<kind>; invalid input throws IllegalArgumentException,
     * which public methods turn into the reason invalid_scope.
     */
    private File folder(String kind, String scope) throws NoSuchAlgorithmException {
        if (!kindAllowed(kind) || !OfflineScope.isValid(scope)) {
            throw new IllegalArgumentException("invalid_scope");
        }
        return new File(new File(root, digest(scope)), kind);
    }

    private static boolean kindAllowed(String kind) {
        return "chat".equals(kind) || "knowledge".equals(kind);
    }

    /**
     * Takes the first valid scope found in current.json or staging.json of either kind, or "" if
     * none.
     */
    private String storedScope(File user) {
        for (String kind : new String[]{"chat", "knowledge"}) {
            for (String name : new String[]{"current.json", "staging.json"}) {
                try {
                    String scope = new JSONObject(read(new File(new File(user, kind), name), 64 * 1024)).optString("scope");
                    if (OfflineScope.isValid(scope)) {
                        return scope;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    private long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] entries = file.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                total += sizeOf(entry);
            }
        }
        return total;
    }

    /**
     * Canonical paths are compared, so only the root or something beneath it is deleted; anything
     * resolving elsewhere is skipped. Children go first because a directory cannot be deleted
     * while it has entries, and failures are ignored.
     */
    private void deleteWithin(File target) {
        try {
            String path = target.getCanonicalPath();
            String rootPath = root.getCanonicalPath();
            if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
                return;
            }
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteWithin(child);
                }
            }
            target.delete();
        } catch (Exception ignored) {
        }
    }

    private static String digest(String value) throws NoSuchAlgorithmException {
        byte[] data = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : data) {
            // Masking with 255 gives the unsigned byte, so each byte becomes two lowercase hex
            // digits, 64 characters in all.
            result.append(String.format("%02x", item & 255));
        }
        return result.toString();
    }

    private static String read(File file, int limit) throws IOException {
        // An absent or oversized file throws missing_page, which callers report as their failure
        // reason.
        if (!file.isFile() || file.length() > limit) {
            throw new IllegalStateException("missing_page");
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            // A single read may return fewer bytes than asked, so it loops until the buffer is
            // full; end of stream first means the file shrank.
            for (int offset = 0; offset < data.length; ) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) {
                    throw new IllegalStateException("incomplete_page");
                }
                offset += read;
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void write(File file, String value, int limit) throws IOException {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (data.length > limit) {
            throw new IllegalStateException("storage_limit");
        }
        File parentDir = file.getParentFile();
        if (parentDir == null || (!parentDir.isDirectory() && !parentDir.mkdirs())) {
            throw new IllegalStateException("write_failed");
        }
        // Data is written and synced to a sibling .tmp file first, then moved over the target with
        // AtomicFiles.replace; a false result becomes write_failed.
        File temporary = new File(parentDir, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.getFD().sync();
        }
        if (!AtomicFiles.replace(temporary, file)) {
            throw new IllegalStateException("write_failed");
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("saved", true);
    }

    /**
     * If building the object throws, an empty object is returned, which has no saved key at all.
     */
    private static JSONObject failure(String error) {
        try {
            return new JSONObject().put("saved", false).put("reason", error);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
