/*
 * Stand-in for Firebase (see README), which can't be had here: a small HTTP server on
 * 127.0.0.1 that exchanges the refresh tokens it issued for ID tokens (rotating the refresh
 * token) and refuses any other, merges Realtime Database PATCHes and applies Firestore
 * documents:commit writes. Data stays in memory; each write is printed as one line.
 */
package com.calridor.quantridoanhnghiep;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plays Firebase over HTTP on a free loopback port: handle counts each call on arrival and again
 * once answered, then routes it by path to the token exchange, a Firestore commit or a Realtime
 * Database write, each of which first checks a token issued here; writes land in the in-memory
 * tree or document map that live and collection read back.
 */
final class FirebaseStandIn {
    private final HttpServer server;
    private final PrintStream log;
    private final Map<String, String> refreshTokens = new LinkedHashMap<>(); // refresh token → uid
    private final Map<String, String> idTokens = new LinkedHashMap<>();      // id token → uid
    private final JSONObject rtdb = new JSONObject();
    private final Map<String, JSONObject> documents = new LinkedHashMap<>(); // path → fields
    volatile int calls; // calls come in and answered, for the host to wait for a quiet network
    volatile boolean down; // answers every call with 503, as an outage would

    FirebaseStandIn(PrintStream log) throws Exception {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    /** A refresh token for uid, as sign-in would give the web layer. */
    synchronized String issueRefreshToken(String uid) {
        String t = "rt-" + UUID.randomUUID();
        refreshTokens.put(t, uid);
        return t;
    }

    synchronized JSONObject live(String uid) { return rtdb.optJSONObject("security_gps") == null
            ? null : rtdb.optJSONObject("security_gps").optJSONObject(uid); }

    /** Documents whose path starts with collection + "/", in write order. */
    synchronized Map<String, JSONObject> collection(String collection) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : documents.entrySet())
            if (e.getKey().startsWith(collection + "/")) out.put(e.getKey(), e.getValue());
        return out;
    }

    private synchronized void handle(HttpExchange x) {
        try {
            calls++;
            String path = x.getRequestURI().getPath();
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            String body = read(x.getRequestBody());
            if (down) reply(x, 503, "{\"error\":{\"message\":\"UNAVAILABLE\"}}");
            else if (path.equals("/v1/token")) token(x, form(body));
            else if (path.endsWith("/databases/(default)/documents:commit")) commit(x, body);
            else if (path.endsWith(".json")) patch(x, path, query, body);
            else reply(x, 404, "{\"error\":{\"message\":\"NOT_FOUND\"}}");
        } catch (Exception e) {
            try { reply(x, 500, "{\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}"); }
            catch (Exception ignored) {}
        }
        calls++;
    }

    private void token(HttpExchange x, Map<String, String> form) throws Exception {
        String uid = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        if (uid == null || !"refresh_token".equals(form.get("grant_type"))) {
            reply(x, 400, "{\"error\":{\"code\":400,\"message\":\"INVALID_REFRESH_TOKEN\"}}");
            return;
        }
        String id = "id-" + UUID.randomUUID();
        idTokens.put(id, uid);
        JSONObject r = new JSONObject().put("id_token", id).put("refresh_token", issueRefreshToken(uid))
                .put("user_id", uid).put("expires_in", "3600").put("token_type", "Bearer");
        log.println("[firebase] token exchanged for " + uid);
        reply(x, 200, r.toString());
    }

    private void patch(HttpExchange x, String path, Map<String, String> query, String body) throws Exception {
        // Only the override header counts: a plain PATCH request without it gets 401, whereas
        // Firebase also accepts the PATCH method itself.
        if (!"PATCH".equals(x.getRequestHeaders().getFirst("X-HTTP-Method-Override"))
                || !idTokens.containsKey(query.getOrDefault("auth", ""))) {
            reply(x, 401, "{\"error\":\"Permission denied\"}");
            return;
        }
        String[] keys = path.substring(1, path.length() - ".json".length()).split("/");
        JSONObject node = rtdb;
        for (String k : keys) {
            if (node.optJSONObject(k) == null) node.put(k, new JSONObject());
            node = node.getJSONObject(k);
        }
        JSONObject data = new JSONObject(body);
        merge(node, data);
        log.println("[firebase] RTDB PATCH " + String.join("/", keys) + " " + data);
        // Firebase answers a successful PATCH with 200 and the written data; this stub sends 204
        // with no body.
        reply(x, 204, null);
    }

    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = from.get(k);
            // Nested objects merge into existing children at every depth, whereas a Firebase PATCH
            // replaces each named child whole, so deeper keys missing from the body survive here
            // but not there.
            if (v instanceof JSONObject && into.optJSONObject(k) != null) merge(into.getJSONObject(k), (JSONObject) v);
            else if (v == JSONObject.NULL) into.remove(k);
            else into.put(k, v);
        }
    }

    private void commit(HttpExchange x, String body) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !idTokens.containsKey(auth.substring(7))) {
            reply(x, 401, "{\"error\":{\"code\":401,\"message\":\"UNAUTHENTICATED\"}}");
            return;
        }
        JSONArray writes = new JSONObject(body).getJSONArray("writes");
        // Preconditions are checked first: a commit applies all of its writes or none.
        for (int i = 0; i < writes.length(); i++) {
            JSONObject w = writes.getJSONObject(i);
            JSONObject pre = w.optJSONObject("currentDocument");
            boolean exists = documents.containsKey(docPath(w));
            if (pre != null && pre.has("exists") && pre.getBoolean("exists") != exists) {
                reply(x, 400, "{\"error\":{\"code\":400,\"message\":\"FAILED_PRECONDITION\"}}");
                return;
            }
        }
        JSONArray results = new JSONArray();
        String now = GuardUploader.iso(System.currentTimeMillis());
        for (int i = 0; i < writes.length(); i++) {
            JSONObject w = writes.getJSONObject(i);
            String path = docPath(w);
            JSONObject fields = w.getJSONObject("update").optJSONObject("fields");
            if (fields == null) fields = new JSONObject();
            JSONObject mask = w.optJSONObject("updateMask");
            JSONObject doc = fields;
            if (mask != null) {
                doc = documents.containsKey(path) ? documents.get(path) : new JSONObject();
                JSONArray paths = mask.getJSONArray("fieldPaths");
                for (int j = 0; j < paths.length(); j++) {
                    String f = paths.getString(j);
                    // Each field path is taken as one top-level key, whereas Firestore reads dots
                    // in a field path as nesting.
                    if (fields.has(f)) doc.put(f, fields.get(f)); else doc.remove(f);
                }
            }
            documents.put(path, doc);
            results.put(new JSONObject().put("updateTime", now));
            log.println("[firebase] Firestore " + (mask != null ? "merge " : "create ") + path + " " + doc.length() + " fields"
                    + (doc.has("eventType") ? " " + doc.getJSONObject("eventType").optString("stringValue") : ""));
        }
        reply(x, 200, new JSONObject().put("writeResults", results).put("commitTime", now).toString());
    }

    private static String docPath(JSONObject write) throws Exception {
        String name = write.getJSONObject("update").getString("name");
        return name.substring(name.indexOf("/documents/") + "/documents/".length());
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange x, int code, String body) throws Exception {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }
}
