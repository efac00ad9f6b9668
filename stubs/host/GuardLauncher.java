/*
 * The start (see README): runs the app in Robolectric, its host here. It starts the Firebase
 * stand-in, builds MainActivity and reads the web layer's plugin calls from standard input, one
 * per line, printing answers, events, alerts and the stand-in's writes. It also plays the
 * system: it runs the services the app starts, fires due alarms, delivers location fixes and
 * answers for the speech engine.
 *
 *   NativeGps.start {"uid":"bv01","name":"An","apiKey":"k","projectId":"p","dbUrl":"$FIREBASE","refreshToken":"$TOKEN"}
 *   fix 10.7769 106.7009 [accuracy] [mock]   a GPS fix   wait 30   let 30 seconds pass
 *   kill   the system kills the app's process             boot      the device restarts
 *   open   the guard opens the app                         swipe     the app is swiped away
 *   gps off|on   permission off|on   battery 12 [charging]   shutdown   server down|up
 *   installs on|off   the app may install apps           exempt on|off   no battery optimisation
 *   NativeGps.status {}   NativeGps.stop {"reason":"..."}   GiongNoi.speak {"text":"..."}
 *   ApkInstaller.install {"url":"http://..."}             quit
 * $FIREBASE stands for the stand-in's address, $TOKEN for a refresh token it issues to the uid.
 */
package com.calridor.quantridoanhnghiep;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class GuardLauncher {
    final PrintStream out;
    final FirebaseStandIn firebase;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> screen; // the app's open screen, null once its process is killed
    ServiceController<GpsTrackingService> service;
    private final Map<Integer, String> alerts = new HashMap<>();
    private TextToSpeech ttsInited;
    private int spoken;

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Session.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = HostServiceWorkerController.class)
    public static class Session {
        @Test public void run() throws Exception {
            GuardLauncher host = new GuardLauncher(System.out);
            host.out.println("Firebase stand-in at " + host.firebase.url() + "; type a plugin call, fix, wait, kill, open, boot or quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                try { host.command(line.trim()); } catch (Exception e) { host.out.println("error " + e); }
            }
            host.firebase.stop();
        }
    }

    /** A device where the guard granted location and notifications, with the app open. */
    GuardLauncher(PrintStream out) throws Exception {
        this.out = out;
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - System.currentTimeMillis())); // today's date
        firebase = new FirebaseStandIn(out);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        new GuardConfig(app).setHosts(firebase.url(), firebase.url());
        open();
        runSystem();
    }

    /** The guard opens the app: the open one is resumed, else a new one starts as from the launcher icon. */
    void open() {
        if (screen != null) { screen.pause().resume(); return; }
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        screen.get().getBridge().setEventListener((plugin, event, data) -> out.println("event " + plugin + "." + event + " " + data));
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        if (line.isEmpty()) return;
        if (w[0].equals("fix")) fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Float.parseFloat(w[3]) : 8f, line.endsWith(" mock"));
        else if (w[0].equals("wait")) pass(Integer.parseInt(w[1]));
        else if (w[0].equals("kill")) kill();
        else if (w[0].equals("open")) open();
        else if (w[0].equals("swipe")) {
            if (service != null) service.get().onTaskRemoved(new Intent(app, MainActivity.class));
            kill();
        }
        else if (w[0].equals("installs")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(w[1].equals("on"));
        else if (w[0].equals("exempt")) shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), w[1].equals("on"));
        else if (w[0].equals("gps")) shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, w[1].equals("on"));
        else if (w[0].equals("permission") && w[1].equals("off")) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else if (w[0].equals("permission")) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else if (w[0].equals("battery")) {
            boolean plugged = line.endsWith(" charging");
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(w[1]))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
            app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        }
        else if (w[0].equals("shutdown")) app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        else if (w[0].equals("server")) firebase.down = w[1].equals("down");
        else if (w[0].equals("boot")) app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        else if (w[0].contains(".")) {
            String json = line.substring(w[0].length()).trim();
            if (json.contains("$TOKEN")) json = json.replace("$TOKEN", firebase.issueRefreshToken(new JSObject(json.replace("$TOKEN", "")).optString("uid")));
            JSObject answer = call(w[0].substring(0, w[0].indexOf('.')), w[0].substring(w[0].indexOf('.') + 1),
                    new JSObject(json.isEmpty() ? "{}" : json.replace("$FIREBASE", firebase.url())));
            out.println(answer.has("error") ? "reject " + answer.getString("error") : "resolve " + answer.opt("data"));
        } else out.println("unknown command: " + line);
        runSystem();
    }

    /** A web-layer call through the bridge; the answer holds "data" or "error". */
    JSObject call(String plugin, String method, JSObject data) throws Exception {
        if (screen == null) return new JSObject().put("error", "the app is not open (type open)");
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        screen.get().getBridge().callPluginMethod(plugin, method, new PluginCall(data, (ok, error) ->
                answer.complete(error != null ? new JSObject().put("error", error) : new JSObject().put("data", ok))));
        await(answer::isDone);
        return answer.getNow(new JSObject().put("error", "no answer"));
    }

    /** Plays the system's part, with the clock held, until the condition holds or 300 rounds have passed. */
    boolean await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) settle();
        runSystem();
        return done.getAsBoolean();
    }

    void fix(double lat, double lng, float accuracy, boolean mock) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setMock(mock);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    /** The process dies mid-shift: its threads, receivers and activity end with no onDestroy, its static state is lost. */
    void kill() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread().getName().equals("guard-gps")) l.quit();
        for (org.robolectric.shadows.ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers())
            if (r.getBroadcastReceiver().getClass().getName().startsWith(GpsTrackingService.class.getName())) app.unregisterReceiver(r.getBroadcastReceiver());
        GpsTrackingService.running = false;
        GpsTrackingService.listener = null;
        service = null;
        screen = null;
        out.println("process killed");
    }

    /**
     * Lets seconds pass on the device clock, one service tick (5 s) at a time while the service
     * runs so its threads keep up, else straight on to the next alarm.
     */
    void pass(int seconds) throws Exception {
        for (int left = seconds, step; left > 0; left -= step) {
            ShadowAlarmManager.ScheduledAlarm due = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            step = service != null ? Math.min(5, left) : due == null ? left
                    : (int) Math.max(1, Math.min(left, (due.getTriggerAtMs() - SystemClock.elapsedRealtime() + 999) / 1000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(step));
            settle();
        }
    }

    /** Lets the service's threads run what is due and the network answer, then plays the system's part. */
    void settle() throws Exception {
        catchUp();
        for (int seen = -1; seen != firebase.calls; ) { seen = firebase.calls; Thread.sleep(60); }
        catchUp();
        runSystem();
    }

    /** Returns once each background thread has run the messages that are due on it. */
    void catchUp() throws Exception {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) {
            CountDownLatch done = new CountDownLatch(1);
            if (new Handler(l).post(done::countDown)) done.await(5, TimeUnit.SECONDS);
        }
    }

    /** Starts what the app asked to start, stops what stopped itself, fires due alarms. */
    void runSystem() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(GpsTrackingService.class, i).create();
                out.println("service started");
            }
            service.withIntent(i).startCommand(0, 1);
            catchUp();
        }
        if (service != null && shadowOf((Service) service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            out.println("service stopped");
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        if (due != null && due.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(due);
            out.println("watchdog alarm fired");
            shadowOf(Looper.getMainLooper()).idle();
            runSystem();
        }
        for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; )
            out.println("activity " + a.getAction() + " " + a.getData() + " flags=0x" + Integer.toHexString(a.getFlags()));
        for (android.service.notification.StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            String text = n.getNotification().extras.getString(Notification.EXTRA_TITLE) + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (n.getId() != 2001 && !text.equals(alerts.put(n.getId(), text))) out.println("alert " + text);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != ttsInited) {
            ttsInited = tts;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        if (tts != null) for (; spoken < shadowOf(tts).getSpokenTextList().size(); spoken++)
            out.println("spoken " + shadowOf(tts).getSpokenTextList().get(spoken));
    }
}
