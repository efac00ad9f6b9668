/*
 * Web-layer entry to the guard service: start saves the session in GuardConfig, opens the shift
 * and starts GpsTrackingService in the foreground; stop ends the shift and asks the service to
 * send off-duty and stop; status returns the service's snapshot. Each fix the service takes is
 * sent to the web layer as a "location" event.
 */
package com.calridor.quantridoanhnghiep;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeGps")
public class NativeGpsPlugin extends Plugin {

    @Override
    public void load() {
        GpsTrackingService.listener = snapshot -> {
            try {
                notifyListeners("location", new JSObject(snapshot.toString()));
            } catch (Exception ignored) {}
        };
    }

    @PluginMethod
    public void start(PluginCall call) {
        String uid = call.getString("uid", "");
        String refreshToken = call.getString("refreshToken", "");
        String apiKey = call.getString("apiKey", "");
        String projectId = call.getString("projectId", "");
        String dbUrl = call.getString("dbUrl", "");
        if (uid.isEmpty() || refreshToken.isEmpty() || apiKey.isEmpty() || projectId.isEmpty() || dbUrl.isEmpty()) {
            call.reject("Thiếu thông tin phiên (uid, refreshToken, apiKey, projectId, dbUrl)");
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Chưa cấp quyền vị trí");
            return;
        }
        GuardConfig cfg = new GuardConfig(getContext());
        cfg.saveSession(uid, call.getString("name", ""), call.getString("deptId", ""),
                call.getString("deptName", ""), call.getString("posId", ""), call.getString("posName", ""),
                apiKey, projectId, dbUrl, refreshToken, call.getString("referer", ""),
                call.getInt("maxShiftHours", 12));
        // Gọi lại khi ca đang mở (mở lại app) giữ giờ vào ca và quãng đường.
        if (!cfg.shiftActive()) cfg.beginShift(System.currentTimeMillis());
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), GpsTrackingService.class));
        GuardWatchdog.schedule(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        new GuardConfig(getContext()).endShift();
        GuardWatchdog.cancel(getContext());
        if (GpsTrackingService.running) {
            getContext().startService(new Intent(getContext(), GpsTrackingService.class)
                    .setAction(GpsTrackingService.ACTION_STOP)
                    .putExtra(GpsTrackingService.EXTRA_REASON, call.getString("reason", "")));
        }
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        try {
            r = new JSObject(GpsTrackingService.snapshot().toString());
        } catch (Exception ignored) {}
        r.put("running", GpsTrackingService.running);
        call.resolve(r);
    }
}
