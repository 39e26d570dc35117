/*
 * Stand-in for the warehouse portal at https://inventory.example, which cannot be had here: a small
 * HTTPS server, brought up in-process on 127.0.0.1:443 by the tests and the start run, with only
 * the endpoints the app and its pages call. It keeps its own state in memory (users, sessions with
 * their CSRF tokens, stock from stock.properties, chat messages, notifications, push tokens and
 * the keys of applied operations) and computes every answer from it. Its key store is the PKCS12
 * file the run also trusts (javax.net.ssl.trustStore); the name reaches it through the run's hosts
 * file (jdk.net.hosts.file).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {
    /** One signed-in session: its cookie value, id, user and CSRF token. */
    public static final class Session {
        public final String token = UUID.randomUUID().toString();
        public final String id;
        public final String userId;
        public final String csrf = UUID.randomUUID().toString();

        Session(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }

        public String cookie() {
            return "session=" + token;
        }
    }

    private final HttpsServer server;
    private final long releaseCode;
    private final String releaseName;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> stock = new LinkedHashMap<>();
    private final Set<String> appliedKeys = new HashSet<>();
    private final List<String> chat = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    private PortalStandIn(long releaseCode, String releaseName) throws Exception {
        this.releaseCode = releaseCode;
        this.releaseName = releaseName;
        Properties initial = new Properties();
        try (InputStream input = PortalStandIn.class.getResourceAsStream("stock.properties")) {
            initial.load(input);
        }
        for (String id : initial.stringPropertyNames()) {
            stock.put(id, Integer.parseInt(initial.getProperty(id).trim()));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the portal with no release to offer. */
    public static PortalStandIn start() throws Exception {
        return new PortalStandIn(0L, "");
    }

    /** Starts the portal offering one release (version code and name) to the update check. */
    public static PortalStandIn start(long releaseCode, String releaseName) throws Exception {
        return new PortalStandIn(releaseCode, releaseName);
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs the user in, as POST /login does: a user id per user name, a new session. */
    public synchronized Session signIn(String username) {
        String userId = users.computeIfAbsent(username, name -> Integer.toString(users.size() + 1));
        Session session = new Session("s" + (sessions.size() + 1), userId);
        sessions.put(session.token, session);
        return session;
    }

    public synchronized int stock(String itemId) {
        return stock.getOrDefault(itemId, 0);
    }

    public synchronized List<String> chatMessages() {
        return new ArrayList<>(chat);
    }

    public synchronized String pushToken(String userId) {
        return pushTokens.get(userId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Session session = sessions.get(cookie(exchange, "session"));
            if ("POST".equals(method) && "/login".equals(path)) {
                Session created = signIn(form(exchange).getOrDefault("username", "user"));
                exchange.getResponseHeaders().add("Set-Cookie", created.cookie() + "; Path=/; Secure; HttpOnly");
                redirect(exchange, "/");
            } else if ("/login".equals(path)) {
                html(exchange, "<form method=\"post\" action=\"/login\"><input name=\"username\">"
                        + "<button>Войти</button></form>");
            } else if ("/".equals(path)) {
                if (session == null) {
                    redirect(exchange, "/login");
                    return;
                }
                html(exchange, "<meta name=\"csrf-token\" content=\"" + session.csrf + "\">"
                        + "<meta name=\"zip-user-id\" content=\"" + session.userId + "\">"
                        + "<meta name=\"zip-session-id\" content=\"" + session.id + "\">"
                        + "<meta name=\"zip-user-role\" content=\"warehouse\">"
                        + "<meta name=\"zip-offline-scope\" content=\"" + session.userId + ":warehouse:1\">"
                        + "<h1>Склад</h1>");
            } else if ("/api/auth/session-status".equals(path)) {
                json(exchange, 200, new JSONObject().put("authenticated", session != null));
            } else if ("/api/mobile/app-version".equals(path)) {
                if (releaseCode <= 0) {
                    json(exchange, 404, new JSONObject().put("status", "error"));
                    return;
                }
                json(exchange, 200, new JSONObject().put("latest_version_code", releaseCode)
                        .put("latest_version", releaseName)
                        .put("url", "/static/zip-sklad-" + releaseName + ".apk"));
            } else if (session == null && (path.startsWith("/api/") || isOperation(path))) {
                json(exchange, 401, new JSONObject().put("status", "error").put("message", "Нужно войти"));
            } else if ("/api/offline/whoami".equals(path)) {
                exchange.getResponseHeaders().add("Set-Cookie", session.cookie() + "; Path=/; Secure; HttpOnly");
                json(exchange, 200, new JSONObject().put("csrf_token", session.csrf).put("user_id", session.userId));
            } else if ("/api/notifications/recent".equals(path)) {
                int limit = Integer.parseInt(query(exchange).getOrDefault("limit", "20"));
                JSONArray items = new JSONArray();
                for (int i = notifications.size() - 1; i >= 0 && items.length() < limit; i--) {
                    if (session.userId.equals(notifications.get(i).optString("user"))) {
                        items.put(publicView(notifications.get(i)));
                    }
                }
                json(exchange, 200, new JSONObject().put("items", items));
            } else if ("/api/notifications/poll".equals(path)) {
                long since = Long.parseLong(query(exchange).getOrDefault("since_id", "0"));
                JSONArray items = new JSONArray();
                long maxId = 0;
                for (JSONObject item : notifications) {
                    if (!session.userId.equals(item.optString("user"))) continue;
                    maxId = Math.max(maxId, item.optLong("id"));
                    if (item.optLong("id") > since) items.put(publicView(item));
                }
                json(exchange, 200, new JSONObject().put("items", items).put("max_id", maxId));
            } else if ("POST".equals(method) && "/api/mobile/push-token".equals(path)) {
                Map<String, String> form = form(exchange);
                if (!session.csrf.equals(form.get("csrf_token"))) {
                    json(exchange, 400, new JSONObject().put("status", "error").put("error_kind", "csrf"));
                    return;
                }
                pushTokens.put(session.userId, form.getOrDefault("token", ""));
                json(exchange, 200, new JSONObject().put("status", "ok"));
            } else if ("POST".equals(method) && isOperation(path)) {
                operation(exchange, session, path);
            } else {
                json(exchange, 404, new JSONObject().put("status", "error"));
            }
        } catch (Exception error) {
            try {
                json(exchange, 500, new JSONObject().put("status", "error").put("message", String.valueOf(error)));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isOperation(String path) {
        return "/write_off_mass".equals(path) || "/move_zip".equals(path) || "/chat/send".equals(path);
    }

    /** Applies one offline operation, in the order: CSRF, expected user, key already applied. */
    private void operation(HttpExchange exchange, Session session, String path) throws Exception {
        List<String[]> fields = multipart(exchange);
        boolean chatMessage = "/chat/send".equals(path);
        String key = first(fields, chatMessage ? "offline_client_id" : "offline_batch_id");
        String expectedUser = first(fields, "offline_expected_user_id");
        if (!session.csrf.equals(first(fields, "csrf_token"))) {
            json(exchange, 400, new JSONObject().put("status", "error").put("error_kind", "csrf")
                    .put("message", "CSRF-токен устарел"));
            return;
        }
        if (expectedUser != null && !expectedUser.equals(session.userId)) {
            json(exchange, 403, new JSONObject().put("status", "error").put("error_kind", "permission")
                    .put("message", "Операция создана другим пользователем"));
            return;
        }
        if (key != null && appliedKeys.contains(key)) {
            json(exchange, 200, ack(key, "already_processed"));
            return;
        }
        if (chatMessage) {
            String text = first(fields, "text");
            chat.add(text == null ? "" : text);
            for (String userId : users.values()) {
                if (!userId.equals(session.userId)) addNotification(userId, "Новое сообщение", text, "/chat");
            }
            appliedKeys.add(key);
            json(exchange, 200, ack(key, "applied"));
            return;
        }
        List<String> ids = all(fields, "item_id[]");
        List<String> quantities = all(fields, "quantity[]");
        JSONArray rejected = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            int quantity = i < quantities.size() ? Integer.parseInt(quantities.get(i).trim()) : 0;
            int left = stock.getOrDefault(ids.get(i), 0);
            if (quantity > left) {
                rejected.put(new JSONObject().put("item_id", ids.get(i)).put("reason", "❌ Нет остатка"));
            } else {
                stock.put(ids.get(i), left - quantity);
            }
        }
        if (!ids.isEmpty() && rejected.length() == ids.size()) {
            json(exchange, 200, new JSONObject().put("status", "error")
                    .put("message", "❌ Нет остатка ни по одной позиции").put("rejected", rejected));
            return;
        }
        appliedKeys.add(key);
        JSONObject answer = ack(key, rejected.length() > 0 ? "partial" : "applied");
        if (rejected.length() > 0) answer.put("rejected", rejected);
        json(exchange, 200, answer);
    }

    private void addNotification(String userId, String title, String body, String url) throws Exception {
        notifications.add(new JSONObject().put("id", notifications.size() + 1).put("user", userId)
                .put("title", title).put("body", body == null ? "" : body).put("url", url));
    }

    private static JSONObject publicView(JSONObject item) throws Exception {
        return new JSONObject().put("id", item.getLong("id")).put("title", item.getString("title"))
                .put("body", item.getString("body")).put("url", item.getString("url"));
    }

    private static JSONObject ack(String key, String status) throws Exception {
        return new JSONObject().put("status", "ok")
                .put("offline_ack", new JSONObject().put("key", key == null ? "" : key).put("status", status));
    }

    private static String first(List<String[]> fields, String name) {
        for (String[] field : fields) {
            if (field[0].equals(name)) return field[1];
        }
        return null;
    }

    private static List<String> all(List<String[]> fields, String name) {
        List<String> values = new ArrayList<>();
        for (String[] field : fields) {
            if (field[0].equals(name)) values.add(field[1]);
        }
        return values;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String chunk : header.split(";")) {
                String[] pair = chunk.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        }
        return "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return decodePairs(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decodePairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decodePairs(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Reads a multipart/form-data body into [name, value] pairs in their order. */
    private static List<String[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> fields = new ArrayList<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.add(new String[]{name, value});
        }
        return fields;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void html(HttpExchange exchange, String content) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>ZIP Склад</title></head><body>" + content + "</body></html>");
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
