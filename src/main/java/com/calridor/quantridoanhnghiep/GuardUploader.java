/*
 * Sends data to Firebase over plain HTTPS: Realtime Database patches for a live record under
 * security_gps/{uid}, and Firestore batched writes through documents:commit. Both paths get an ID
 * token from token(), which exchanges the stored refresh token at securetoken.googleapis.com,
 * caches it until five minutes before expiry, and drops the cache when the config's token
 * generation changes. On an auth rejection each send clears the token and retries once, so the
 * second try forces a fresh exchange. Static helpers build Firestore write objects and typed field
 * values, and every request goes through the private http method.
 */
package com.calridor.quantridoanhnghiep;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gửi dữ liệu lên Firestore và RTDB qua đường REST.
 * Xác thực bằng cách đổi refresh_token sang ID token qua securetoken.googleapis.com.
 */
final class GuardUploader {
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 15_000;
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RNG = new SecureRandom();

    private final GuardConfig cfg;
    private String idToken;
    /**
     * Wall-clock millis at which idToken expires; 0 together with a null idToken means nothing is
     * cached.
     */
    private long idTokenExpiresAt;
    /** Thế hệ session đã cầm token — khác cfg.tokenGeneration() thì xoá token cũ. */
    private int tokenGen = -1;

    GuardUploader(GuardConfig cfg) { this.cfg = cfg; }

    /**
     * Synchronized with token() so a clear never interleaves with a refresh in progress.
     */
    synchronized void invalidateToken() { idToken = null; idTokenExpiresAt = 0; }

    /** ID token còn hạn. Ném AuthBrokenException khi refresh token bị từ chối hoặc không thuộc tài khoản. */
    synchronized String token() throws Exception {
        // When cfg reports a different generation, a token cached under the previous one is
        // dropped even if still within its lifetime.
        if (tokenGen != cfg.tokenGeneration()) {
            invalidateToken();
            tokenGen = cfg.tokenGeneration();
        }
        long now = System.currentTimeMillis();
        // Reuse with a five-minute margin: with expires_in 3600 the token is served for 55
        // minutes, then refreshed.
        if (idToken != null && now < idTokenExpiresAt - 300_000) return idToken;
        String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(cfg.refreshToken(), "UTF-8");
        HttpResult r = http("POST",
                cfg.tokenHost() + "/v1/token?key=" + cfg.apiKey(),
                "application/x-www-form-urlencoded", null, body, CONNECT_TIMEOUT, READ_TIMEOUT);
        if (r.code == 200) {
            JSONObject j = new JSONObject(r.body);
            String uid = j.optString("user_id", "");
            // An empty user_id skips the check; a present one that differs from cfg.uid() is
            // raised as a broken session rather than a retryable error.
            if (!uid.isEmpty() && !uid.equals(cfg.uid()))
                throw new AuthBrokenException("Token không thuộc tài khoản đang trực");
            idToken = j.getString("id_token");
            // expires_in arrives as a string of seconds, defaulting to 3600 when absent; "3600"
            // gives now + 3,600,000 ms.
            idTokenExpiresAt = now + Long.parseLong(j.optString("expires_in", "3600")) * 1000L;
            // The response's refresh token is handed back to cfg, or an empty string when the
            // response has none.
            cfg.saveRefreshToken(j.optString("refresh_token", ""));
            return idToken;
        }
        String msg = errorMessage(r.body);
        // Only these HTTP codes combined with one of these error messages count as permanent and
        // become AuthBrokenException; any other non-200 status becomes a plain Exception.
        if ((r.code == 400 || r.code == 401 || r.code == 403) && (msg.contains("INVALID_REFRESH_TOKEN")
                || msg.contains("TOKEN_EXPIRED") || msg.contains("USER_DISABLED")
                || msg.contains("USER_NOT_FOUND") || msg.contains("INVALID_GRANT_TYPE")
                || msg.contains("PROJECT_NUMBER_MISMATCH")))
            throw new AuthBrokenException(msg);
        throw new Exception("securetoken HTTP " + r.code + " " + msg);
    }

    /** PATCH một JSON vào /security_gps/{uid}. */
    void patchLive(JSONObject body) throws Exception {
        patchLive(body, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** patchLive với ngưỡng chờ riêng. */
    void patchLive(JSONObject body, int connectTimeout, int readTimeout) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            // Gửi POST kèm X-HTTP-Method-Override: PATCH.
            HttpResult r = http("POST", cfg.dbUrl() + "/security_gps/" + cfg.uid()
                            + ".json?print=silent&auth=" + URLEncoder.encode(token(), "UTF-8"),
                    "application/json", "PATCH", body.toString(), connectTimeout, readTimeout);
            if (r.code == 200 || r.code == 204) return;
            // On the first 401 or 403 the cached token is dropped so the next pass calls token()
            // for a new one; a second rejection is thrown.
            if ((r.code == 401 || r.code == 403) && attempt == 0) { invalidateToken(); continue; }
            throw new Exception("RTDB HTTP " + r.code + " " + errorMessage(r.body));
        }
    }

    /** Gửi một lô write vào :commit. Ném nếu HTTP khác 200. */
    void commit(JSONArray writes) throws Exception {
        // An empty batch returns before any token exchange or request.
        if (writes.length() == 0) return;
        JSONObject body = new JSONObject().put("writes", writes);
        String url = cfg.firestoreHost() + "/v1/projects/" + cfg.projectId()
                + "/databases/(default)/documents:commit";
        for (int attempt = 0; attempt < 2; attempt++) {
            // The commit gets a 30-second read timeout, double the default, and the token goes in
            // a Bearer header rather than the URL; only 401 triggers the retry here, while
            // patchLive also retries on 403.
            HttpResult r = http("POST", url, "application/json", null, body.toString(),
                    CONNECT_TIMEOUT, 30_000, "Bearer " + token());
            if (r.code == 200) return;
            if (r.code == 401 && attempt == 0) { invalidateToken(); continue; }
            throw new Exception("Firestore HTTP " + r.code + " " + errorMessage(r.body));
        }
    }

    String docName(String path, String docId) {
        return "projects/" + cfg.projectId() + "/databases/(default)/documents/" + path + "/" + docId;
    }

    /** Lệnh write tạo tài liệu mới có id tự sinh; chỉ ghi khi tài liệu chưa tồn tại. */
    JSONObject createWrite(String path, JSONObject fields) throws JSONException {
        // currentDocument.exists false makes Firestore reject the whole commit if a document with
        // the generated id already exists, so this write never overwrites.
        return new JSONObject()
                .put("update", new JSONObject().put("name", docName(path, autoId())).put("fields", fields))
                .put("currentDocument", new JSONObject().put("exists", false));
    }

    /** Lệnh write merge (tương đương set{merge:true}): ghi đè đúng các trường cho trước. */
    JSONObject mergeWrite(String path, String docId, JSONObject fields) throws JSONException {
        // The update mask lists exactly the keys given, so fields not in the object keep their
        // stored values while the named ones are replaced.
        JSONArray mask = new JSONArray();
        Iterator<String> it = fields.keys();
        while (it.hasNext()) mask.put(it.next());
        return new JSONObject()
                .put("update", new JSONObject().put("name", docName(path, docId)).put("fields", fields))
                .put("updateMask", new JSONObject().put("fieldPaths", mask));
    }

    /**
     * 20 characters drawn with SecureRandom from a 62-character alphabet give 62^20 possible ids,
     * so a clash with the exists:false precondition is very unlikely.
     */
    static String autoId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) sb.append(ID_CHARS.charAt(RNG.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    // ----- Giá trị Firestore REST (bản biểu diễn JSON) -----
    static JSONObject fsString(String s) throws JSONException { return new JSONObject().put("stringValue", s == null ? "" : s); }
    static JSONObject fsDouble(double d) throws JSONException { return new JSONObject().put("doubleValue", d); }
    /**
     * integerValue is sent as a decimal string, as the Firestore REST JSON encoding of 64-bit
     * integers requires.
     */
    static JSONObject fsInt(long n) throws JSONException { return new JSONObject().put("integerValue", String.valueOf(n)); }
    static JSONObject fsBool(boolean b) throws JSONException { return new JSONObject().put("booleanValue", b); }
    static JSONObject fsTime(long ms) throws JSONException { return new JSONObject().put("timestampValue", iso(ms)); }

    /** Suy ra kiểu Firestore cho từng trường của một JSONObject phẳng. */
    static JSONObject toFsFields(JSONObject src) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = src.get(k);
            // Checks run in order: Boolean, then Integer or Long as integerValue, other Numbers
            // such as Double as doubleValue, JSONObject.NULL as nullValue, and anything else,
            // including nested objects or arrays, as its string text; {"n":3,"x":1.5} gives
            // integerValue "3" and doubleValue 1.5.
            if (v instanceof Boolean) out.put(k, fsBool((Boolean) v));
            else if (v instanceof Integer || v instanceof Long) out.put(k, fsInt(((Number) v).longValue()));
            else if (v instanceof Number) out.put(k, fsDouble(((Number) v).doubleValue()));
            else if (v == JSONObject.NULL) out.put(k, new JSONObject().put("nullValue", JSONObject.NULL));
            else out.put(k, fsString(String.valueOf(v)));
        }
        return out;
    }

    static String iso(long ms) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; UTC with
        // milliseconds and a literal Z gives the RFC 3339 form that timestampValue expects.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** YYYY-MM-DD theo múi giờ VN. */
    static String vnDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day follows UTC+7, so 17:30 UTC already falls on the next calendar day here.
        f.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return f.format(new Date(ms));
    }

    // ----- HTTP đơn giản -----

    static final class HttpResult { int code; String body; }

    /**
     * Marks failures that retrying with the same refresh token cannot fix, kept apart from
     * ordinary Exceptions.
     */
    static final class AuthBrokenException extends Exception {
        AuthBrokenException(String msg) { super(msg); }
    }

    private HttpResult http(String method, String url, String contentType, String xMethodOverride,
                            String body, int connectTimeout, int readTimeout) throws Exception {
        return http(method, url, contentType, xMethodOverride, body, connectTimeout, readTimeout, null);
    }

    private HttpResult http(String method, String url, String contentType, String xMethodOverride,
                            String body, int connectTimeout, int readTimeout, String authorization)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            c.setUseCaches(false);
            String referer = cfg.referer();
            // Referer is only sent when cfg supplies a non-empty value.
            if (referer != null && !referer.isEmpty()) c.setRequestProperty("Referer", referer);
            if (xMethodOverride != null) c.setRequestProperty("X-HTTP-Method-Override", xMethodOverride);
            if (authorization != null) c.setRequestProperty("Authorization", authorization);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                // Gửi thân theo độ dài cố định thay vì đệm toàn bộ.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            }
            HttpResult r = new HttpResult();
            r.code = c.getResponseCode();
            // Statuses of 400 and above must be read from the error stream because getInputStream
            // throws for them; a null stream gives an empty body.
            InputStream is = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = is == null ? "" : readAll(is);
            return r;
        } finally {
            // Runs on success and on any exception, releasing the connection in either case.
            c.disconnect();
        }
    }

    private static String readAll(InputStream is) throws Exception {
        try (InputStream in = is) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String errorMessage(String body) {
        if (body == null) return "";
        try {
            // Google APIs put errors at error.message, where securetoken codes such as
            // INVALID_REFRESH_TOKEN appear; a string error is returned as is, and any other body,
            // including non-JSON, falls back to the raw text cut to 300 characters.
            Object error = new JSONObject(body).opt("error");
            if (error instanceof JSONObject) return ((JSONObject) error).optString("message", body);
            if (error instanceof String) return (String) error;
        } catch (Exception ignored) {
        }
        return body.length() > 300 ? body.substring(0, 300) : body;
    }
}
