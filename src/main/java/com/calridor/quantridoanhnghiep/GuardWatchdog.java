/*
 * Keeps the location service alive with a single wake-up alarm that sends a broadcast to
 * GuardBootReceiver about 15 minutes later, or after a chosen delay via scheduleSoon. Each call
 * arms one alarm only; since every call builds the same PendingIntent, a new schedule replaces the
 * pending one and cancel removes it. ensureRunning does the restart check, starting
 * GpsTrackingService only while a shift is active, a session exists and the service flag says it
 * is not running.
 */
package com.calridor.quantridoanhnghiep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Báo thức canh chừng ~15 phút, dùng ELAPSED_REALTIME_WAKEUP (cho phép khi máy nghỉ từ API 23).
 * Khởi động lại dịch vụ định vị khi ca đang bật, có phiên, mà dịch vụ không chạy.
 */
final class GuardWatchdog {
    static final String ACTION_WATCHDOG = "com.calridor.quantridoanhnghiep.GUARD_WATCHDOG";
    private static final String TAG = "GuardWatchdog";
    private static final long PERIOD_MS = 15 * 60 * 1000L;
    private GuardWatchdog() {}

    static void schedule(Context c) { set(c, PERIOD_MS); }
    /** Đặt báo thức sau afterMs mili giây. */
    static void scheduleSoon(Context c, long afterMs) { set(c, afterMs); }

    static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(c));
    }

    /** Chỉ khởi động dịch vụ nếu ca vẫn bật, có phiên và dịch vụ chưa chạy. */
    static void ensureRunning(Context c) {
        GuardConfig cfg = new GuardConfig(c);
        if (!cfg.shiftActive() || !cfg.hasSession()) return; // ngoài ca → không làm gì
        if (GpsTrackingService.running) return;
        Intent i = new Intent(c, GpsTrackingService.class);
        try {
            // From API 26 a service started from the background must go through
            // startForegroundService, after which the service has to call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
            Log.i(TAG, "Đã khởi động lại dịch vụ định vị");
        } catch (Exception e) {
            // Khởi động dịch vụ có thể bị từ chối ở một số trạng thái app.
            Log.e(TAG, "Không khởi động lại được: " + e.getMessage());
        }
    }

    private static void set(Context c, long delayMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Elapsed time counts through sleep and ignores wall-clock changes, so changing the device
        // clock does not move the alarm.
        long at = SystemClock.elapsedRealtime() + delayMs;
        PendingIntent pi = pending(c);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 this variant may fire during Doze, though the system limits how
                // often.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            Log.e(TAG, "Không đặt được báo thức canh chừng: " + e.getMessage());
        }
    }

    private static PendingIntent pending(Context c) {
        Intent i = new Intent(c, GuardBootReceiver.class).setAction(ACTION_WATCHDOG);
        // Request code 7301 with this action and receiver identifies the alarm, so set and cancel
        // target the same one; FLAG_IMMUTABLE is required for PendingIntents from API 31.
        return PendingIntent.getBroadcast(c, 7301, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
