/*
 * Receives the watchdog alarm and BOOT_COMPLETED; while a shift is on it restarts the location
 * service through GuardWatchdog.ensureRunning and arms the next alarm.
 */
package com.calridor.quantridoanhnghiep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GuardBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!GuardWatchdog.ACTION_WATCHDOG.equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        GuardWatchdog.ensureRunning(context);
        // Ca còn bật → hẹn lần canh chừng kế tiếp.
        if (new GuardConfig(context).shiftActive()) GuardWatchdog.schedule(context);
    }
}
