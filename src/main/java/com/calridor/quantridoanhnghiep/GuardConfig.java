/*
 * The guard's session and shift state, kept in SharedPreferences so the service, the watchdog and
 * the boot receiver read the same values after the process dies. A new session raises the token
 * generation so GuardUploader drops an ID token cached for the old one.
 */
package com.calridor.quantridoanhnghiep;

import android.content.Context;
import android.content.SharedPreferences;

/** Phiên đăng nhập và trạng thái ca trực, lưu bền qua SharedPreferences. */
final class GuardConfig {
    private static final String PREFS = "guard_config";
    private final SharedPreferences p;

    GuardConfig(Context c) { p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** Lưu phiên mới từ web; tăng thế hệ token để bỏ ID token cũ. */
    void saveSession(String uid, String name, String deptId, String deptName, String posId,
                     String posName, String apiKey, String projectId, String dbUrl,
                     String refreshToken, String referer, int maxShiftHours) {
        p.edit().putString("uid", uid).putString("name", name)
                .putString("deptId", deptId).putString("deptName", deptName)
                .putString("posId", posId).putString("posName", posName)
                .putString("apiKey", apiKey).putString("projectId", projectId)
                .putString("dbUrl", dbUrl).putString("refreshToken", refreshToken)
                .putString("referer", referer).putInt("maxShiftHours", maxShiftHours)
                .putInt("tokenGeneration", tokenGeneration() + 1).commit();
    }

    /** Mở ca: quãng đường về 0, chưa có dấu sống. */
    void beginShift(long now) {
        p.edit().putBoolean("shiftActive", true).putLong("shiftStartedAt", now)
                .putFloat("shiftDistance", 0f).putLong("lastAliveAt", 0L).commit();
    }

    void endShift() { p.edit().putBoolean("shiftActive", false).commit(); }

    boolean shiftActive() { return p.getBoolean("shiftActive", false); }
    boolean hasSession() { return !uid().isEmpty() && !refreshToken().isEmpty(); }
    long shiftStartedAt() { return p.getLong("shiftStartedAt", 0L); }
    int maxShiftHours() { return p.getInt("maxShiftHours", 12); }
    long lastAliveAt() { return p.getLong("lastAliveAt", 0L); }
    void markAlive(long now) { p.edit().putLong("lastAliveAt", now).apply(); }
    float shiftDistance() { return p.getFloat("shiftDistance", 0f); }
    void setShiftDistance(float m) { p.edit().putFloat("shiftDistance", m).apply(); }

    String uid() { return p.getString("uid", ""); }
    String name() { return p.getString("name", ""); }
    String deptId() { return p.getString("deptId", ""); }
    String deptName() { return p.getString("deptName", ""); }
    String posId() { return p.getString("posId", ""); }
    String posName() { return p.getString("posName", ""); }

    int tokenGeneration() { return p.getInt("tokenGeneration", 0); }
    String refreshToken() { return p.getString("refreshToken", ""); }
    /** Refresh token xoay vòng từ securetoken; chuỗi rỗng giữ token đang có. */
    void saveRefreshToken(String token) {
        if (token != null && !token.isEmpty()) p.edit().putString("refreshToken", token).commit();
    }

    String apiKey() { return p.getString("apiKey", ""); }
    String projectId() { return p.getString("projectId", ""); }
    String dbUrl() { return p.getString("dbUrl", ""); }
    String referer() { return p.getString("referer", ""); }
    /** Máy chủ đổi token; một lần chạy có thể trỏ sang máy này. */
    String tokenHost() { return p.getString("tokenHost", "https://securetoken.googleapis.com"); }
    String firestoreHost() { return p.getString("firestoreHost", "https://firestore.googleapis.com"); }
    void setHosts(String tokenHost, String firestoreHost) {
        p.edit().putString("tokenHost", tokenHost).putString("firestoreHost", firestoreHost).commit();
    }
}
