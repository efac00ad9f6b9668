package com.calridor.quantridoanhnghiep;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs, driven through the launcher's host as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServiceWorkerController.class)
public class GuardJobsTest {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private GuardLauncher host;

    @Before public void setUp() throws Exception {
        host = new GuardLauncher(new PrintStream(log, true));
        GuardStore.get(host.app).clearAll(); // the store is process-wide, so it outlives a test
    }

    @After public void tearDown() { host.kill(); host.firebase.stop(); }

    private JSObject startShift(String refreshToken) throws Exception {
        return host.call("NativeGps", "start", new JSObject().put("uid", "bv01").put("name", "An")
                .put("apiKey", "k").put("projectId", "p").put("dbUrl", host.firebase.url())
                .put("refreshToken", refreshToken).put("maxShiftHours", 12));
    }

    private JSONObject status() throws Exception { return host.call("NativeGps", "status", new JSObject()).getJSONObject("data"); }

    /** Whether a gps_events document of this type has reached the stand-in yet. */
    private boolean eventArrived(String type) { return log.toString().contains(" fields " + type + "\n"); }

    /** Whether a gps_events document of this type reaches the stand-in. */
    private boolean eventSent(String type) throws Exception { return host.await(() -> eventArrived(type)); }

    @Test public void appStartLoadsPluginsAndRoutesServiceWorker() throws Exception {
        for (String name : new String[] {"NativeGps", "ApkInstaller", "GiongNoi"})
            assertNotNull(name, host.screen.get().getBridge().getPlugin(name));
        assertNotNull(HostServiceWorkerController.client);
        assertNull(HostServiceWorkerController.client.shouldInterceptRequest(requestFor("https://localhost/sw.js")));
    }

    private static WebResourceRequest requestFor(String url) {
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test public void resumeWithOpenShiftRestartsService() throws Exception {
        GuardConfig cfg = new GuardConfig(host.app);
        cfg.saveSession("bv01", "", "", "", "", "", "k", "p", host.firebase.url(), "rt", "", 12);
        cfg.beginShift(System.currentTimeMillis());
        host.screen.get().onResume();
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test public void configKeepsShiftAndSessionUntilEnded() {
        GuardConfig cfg = new GuardConfig(host.app);
        cfg.saveSession("bv01", "An", "d", "D", "p", "P", "k", "proj", "db", "rt", "", 8);
        int gen = cfg.tokenGeneration();
        cfg.beginShift(1000L);
        cfg.saveRefreshToken("");
        GuardConfig again = new GuardConfig(host.app);
        assertTrue(again.shiftActive() && again.hasSession());
        assertEquals("rt", again.refreshToken());
        assertEquals(8, again.maxShiftHours());
        again.saveSession("bv01", "An", "d", "D", "p", "P", "k", "proj", "db", "rt2", "", 8);
        assertEquals(gen + 1, again.tokenGeneration());
        again.endShift();
        assertFalse(new GuardConfig(host.app).shiftActive());
    }

    @Test public void bootRestartsServiceOnlyDuringShift() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new GuardBootReceiver().onReceive(host.app, boot);
        assertNull(shadowOf(host.app).getNextStartedService());
        GuardConfig cfg = new GuardConfig(host.app);
        cfg.saveSession("bv01", "", "", "", "", "", "k", "p", "db", "rt", "", 12);
        cfg.beginShift(System.currentTimeMillis());
        new GuardBootReceiver().onReceive(host.app, boot);
        assertEquals(GpsTrackingService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void shiftTracksSyncsAndStops() throws Exception {
        assertTrue(startShift(host.firebase.issueRefreshToken("bv01")).has("data"));
        assertTrue(GpsTrackingService.running);
        host.pass(2);
        host.fix(10.7769, 106.7009, 8f, false);
        host.pass(6);
        assertTrue(log.toString(), log.toString().contains("event NativeGps.location"));
        JSONObject live = host.firebase.live("bv01");
        assertNotNull(log.toString(), live);
        assertEquals("bv01", live.getString("odoo_id"));
        assertFalse(host.firebase.collection("diemdanh_gps").isEmpty());
        JSONObject status = host.call("NativeGps", "status", new JSObject()).getJSONObject("data");
        assertTrue(status.getBoolean("running") && status.getBoolean("authOk"));

        assertTrue(host.call("NativeGps", "stop", new JSObject().put("reason", "Hết ca")).has("data"));
        assertTrue(host.await(() -> !GpsTrackingService.running));
        assertFalse(new GuardConfig(host.app).shiftActive());
        assertEquals("offduty", host.firebase.live("bv01").getString("trackingState"));
        assertTrue(log.toString().contains("Firestore create gps_events/"));
    }

    @Test public void stationaryGuardSamplesSlowerUntilMoved() throws Exception {
        startShift(host.firebase.issueRefreshToken("bv01"));
        host.fix(10.7769, 106.7009, 8f, false);
        host.pass(175);
        assertTrue(status().getBoolean("moving"));
        host.pass(10);
        assertFalse(status().getBoolean("moving"));
        host.fix(10.7779, 106.7009, 8f, true);
        host.pass(5);
        JSONObject moved = status();
        assertTrue(moved.getBoolean("moving"));
        assertEquals(111, moved.getInt("shiftDistanceM"));
        host.pass(60);
        assertTrue(eventSent("mock_location"));
    }

    @Test public void failedSendsKeepPointsUntilServerAnswers() throws Exception {
        startShift(host.firebase.issueRefreshToken("bv01"));
        host.pass(2);
        host.command("server down");
        host.fix(10.7769, 106.7009, 8f, false);
        host.pass(65);
        JSONObject down = status();
        assertTrue(down.getString("lastUploadError"), down.getString("lastUploadError").contains("503"));
        assertTrue(down.getInt("pendingPoints") > 0);
        host.command("server up");
        host.pass(125);
        JSONObject up = status();
        assertEquals("", up.getString("lastUploadError"));
        assertEquals(0, up.getInt("pendingPoints"));
        assertFalse(host.firebase.collection("gps_locations").isEmpty());
    }

    @Test public void flushSendsStoredPointsInBatchesThenDeletesThem() throws Exception {
        GuardStore store = GuardStore.get(host.app);
        for (int i = 0; i < 250; i++) store.addPoint(new android.location.Location("gps"), System.currentTimeMillis() - i, false, false);
        startShift(host.firebase.issueRefreshToken("bv01"));
        assertTrue(host.await(() -> store.pointCount() == 0));
        assertEquals(250, host.firebase.collection("gps_locations").size());
    }

    @Test public void shiftEndsItselfAfterMaxHours() throws Exception {
        startShift(host.firebase.issueRefreshToken("bv01"));
        new GuardConfig(host.app).beginShift(System.currentTimeMillis() - 12 * 3_600_000L + 10_000L);
        host.pass(5);
        assertTrue(GpsTrackingService.running);
        host.pass(10);
        assertTrue(host.await(() -> !GpsTrackingService.running));
        assertFalse(new GuardConfig(host.app).shiftActive());
        assertTrue(eventSent("tracking_stopped"));
        assertNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test public void killedServiceComesBackThroughWatchdog() throws Exception {
        startShift(host.firebase.issueRefreshToken("bv01"));
        host.pass(10);
        host.kill();
        host.pass(900);
        assertTrue(GpsTrackingService.running);
        assertTrue(eventSent("service_restarted"));
    }

    @Test public void deviceTroublesRaiseAlertsAndEvents() throws Exception {
        startShift(host.firebase.issueRefreshToken("bv01"));
        for (String line : new String[] {"gps off", "wait 125", "gps on", "wait 5", "permission off", "wait 5",
                "permission on", "battery 12", "wait 5", "battery 50 charging", "wait 5", "shutdown", "wait 65"})
            host.command(line);
        for (String alert : new String[] {"App bị giới hạn pin!", "GPS đã bị tắt!", "GPS vẫn đang TẮT — 2 phút", "Mất quyền vị trí", "Pin yếu 12%"})
            assertTrue(alert, log.toString().contains("alert " + alert));
        for (String type : new String[] {"battery_restricted", "denied", "enabled", "battery_low", "device_shutdown"})
            assertTrue(type, eventSent(type));
        assertTrue(log.toString().contains("\"trackingState\":\"shutdown\""));
        assertTrue(host.firebase.live("bv01").getBoolean("charging"));
        host.command("exempt on"); // the battery check runs once per 5 minutes, so the change shows at the next one
        host.pass(60);
        assertFalse(eventArrived("battery_ok"));
        host.pass(60);
        assertTrue(eventSent("battery_ok"));
    }

    @Test public void startRejectsMissingSessionOrPermission() throws Exception {
        assertTrue(host.call("NativeGps", "start", new JSObject().put("refreshToken", "rt")).has("error"));
        shadowOf(host.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(startShift("rt").has("error"));
        assertFalse(new GuardConfig(host.app).shiftActive());
    }

    @Test public void refusedTokenRaisesAuthAlert() throws Exception {
        startShift("revoked");
        host.pass(5);
        assertTrue(log.toString(), host.await(() -> log.toString().contains("alert Cần đăng nhập lại")));
        host.pass(5);
        assertFalse(status().getBoolean("authOk"));
        assertNull(host.firebase.live("bv01"));
    }

    @Test public void installerDownloadsAndOpensThroughFileProvider() throws Exception {
        assertTrue(host.call("ApkInstaller", "install", new JSObject().put("url", "")).has("error"));
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/app.apk", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write("APK".getBytes()); x.close(); });
        files.start();
        String url = "http://127.0.0.1:" + files.getAddress().getPort();
        try {
            shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
            assertTrue(host.call("ApkInstaller", "install", new JSObject().put("url", url + "/app.apk")).has("error"));
            assertTrue(log.toString().contains("MANAGE_UNKNOWN_APP_SOURCES"));
            shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
            assertTrue(host.call("ApkInstaller", "install", new JSObject().put("url", url + "/missing.apk")).has("error"));
            assertTrue(host.call("ApkInstaller", "install", new JSObject().put("url", url + "/app.apk")).has("data"));
            assertTrue(log.toString(), log.toString().contains("activity android.intent.action.VIEW content://com.calridor.quantridoanhnghiep.fileprovider/"));
        } finally {
            files.stop(0);
        }
    }

    @Test public void voiceSpeaksGivenText() throws Exception {
        assertTrue(host.call("GiongNoi", "speak", new JSObject().put("text", " ")).has("error"));
        assertTrue(host.call("GiongNoi", "speak", new JSObject().put("text", "Xin chào")).has("data"));
        assertTrue(log.toString().contains("spoken Xin chào"));
    }
}
