/*
 * Records a guard's position for the length of a shift as a foreground location service. Fixes
 * arrive on a dedicated HandlerThread from either the fused provider or LocationManager, and onFix
 * filters them into track rows, route points and a running shift distance held in GuardStore. A
 * five-second tick checks the shift limit, GPS, permission and battery, then decides whether to
 * patch the Live status, flush stored batches and merge the status document. Network work runs on
 * a single-thread executor, and its result returns to the handler thread through onSyncDone;
 * netGen drops results from an executor that was replaced after a stall. Stopping goes through
 * beginStop, which sends the off-duty state and flushes before finish, or through finish directly
 * when the shift is no longer active.
 */
package com.calridor.quantridoanhnghiep;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service ghi nhận vị trí suốt ca trực bảo vệ: lưu điểm, vệt và sự kiện vào GuardStore,
 * gửi trạng thái Live và đẩy các lô dữ liệu lên máy chủ.
 *
 * Nhịp: GPS lấy mẫu 1 s khi di chuyển (30 s khi đứng), bản đồ Live mỗi 5 s, báo sống mỗi 60 s;
 * lỗi gửi → lùi 30 s→5 phút.
 */
public class GpsTrackingService extends Service {

    /**
     * Intent action checked in onStartCommand: the EXTRA_REASON value becomes the stop reason
     * passed to beginStop, and the start returns START_NOT_STICKY so the system does not recreate
     * the service for it.
     */
    static final String ACTION_STOP = "com.calridor.quantridoanhnghiep.GUARD_STOP";
    static final String EXTRA_REASON = "reason";

    /**
     * Callback for each accepted fix; it is invoked from onFix on the guard-gps thread with a
     * small JSON of position, accuracy, optional speed and heading, timestamp, moving and mock,
     * and any exception it throws is swallowed.
     */
    interface Listener { void onLocation(JSONObject snapshot); }

    /** Nhận từng fix để hiển thị trong app; null khi không có ai đăng ký. */
    static volatile Listener listener = null;
    /**
     * Set true in onCreate after entering foreground and false at the start of onDestroy; volatile
     * so other threads see the change without locking.
     */
    static volatile boolean running = false;
    /**
     * Replaced as a whole object on each tick by publishSnapshot and reset to an empty object in
     * onDestroy, so readers of snapshot() get either an old or a new object, never one being
     * filled.
     */
    private static volatile JSONObject snapshot = new JSONObject();

    private static final String TAG = "GuardSvc";
    /**
     * Written into the "source" field of Live, point, track and event documents and into
     * "appStatus" of the Live object.
     */
    private static final String SRC = "native";

    // ── Notification ─────────────────────────────────────────────────────────
    private static final String CH_TRACK = "guard_tracking";
    /**
     * CH_TRACK is the low-importance channel for the ongoing notification; CH_ALERT is the
     * high-importance, vibrating channel used by showAlert.
     */
    private static final String CH_ALERT = "guard_alert";
    /**
     * Shared by startInForeground and updateNotification so each update replaces the foreground
     * notification; each alert ID below is distinct, so showAlert and cancelAlert touch only that
     * one alert.
     */
    private static final int NOTIF_ID = 2001;
    private static final int ALERT_GPS = 2002;   // bật GPS ngay
    private static final int ALERT_AUTH = 2003;  // cần đăng nhập lại
    private static final int ALERT_PERM = 2004;  // mất quyền vị trí
    private static final int ALERT_BATTERY = 2005; // pin yếu
    private static final int ALERT_BATT_OPT = 2006; // hãng giới hạn pin

    // ── Nhịp thời gian & ngưỡng ──────────────────────────────────────────────
    private static final int BATCH_POINTS = 200;
    /**
     * BATCH_POINTS, BATCH_EVENTS and TRK_BATCH are per-loop read limits in flushAll; a loop that
     * reads fewer rows than all three limits ends the flush.
     */
    private static final int BATCH_EVENTS = 50;
    private static final int TRK_BATCH = 1500;
    /**
     * Track rows are split into documents of at most this many points, so a full read of 1500 rows
     * becomes 10 track documents in one commit.
     */
    private static final int TRK_PER_DOC = 150;
    /**
     * Period of the tick, and also the shortest gap between two Live patches while moving.
     */
    private static final long TICK_MS = 5_000L;
    /**
     * onFix drops any fix older than this, measured by fixAgeMs.
     */
    private static final long MAX_FIX_AGE_MS = 120_000L;
    /**
     * Movement needs the fix to leave the anchor by more than max(25 m, accuracy); a fix with 40 m
     * accuracy must be more than 40 m away.
     */
    private static final float MOVE_RADIUS_M = 25f;
    /**
     * Sampling interval restored when movement resumes; the stationary interval is 30 s, set in
     * tick.
     */
    private static final long FIX_MOVING_MS = 1_000L;
    /**
     * Fixes with accuracy worse than this still update lastFix, Live and the listener, but are
     * never written to the store.
     */
    private static final float HISTORY_MAX_ACC_M = 100f;
    /**
     * Minimum time between two track rows chosen by distance or turn; the one-per-minute rule in
     * onFix does not depend on it.
     */
    private static final long TRK_MIN_GAP_MS = 900L;
    private static final float TRK_MIN_DIST_M = 3f;
    private static final float TRK_TURN_DEG = 20f;
    /**
     * A route point needs both SAVE_MIN_GAP_MS and a distance of at least max(SAVE_MIN_DIST_M, 0.6
     * × accuracy), unless SAVE_KEEPALIVE_MS has passed since the last one.
     */
    private static final float SAVE_MIN_DIST_M = 20f;
    private static final long SAVE_MIN_GAP_MS = 30_000L;
    private static final long SAVE_KEEPALIVE_MS = 120_000L;
    /**
     * Repeat interval for the GPS-off reminder in nagGpsOff.
     */
    private static final long GPS_NAG_MS = 120_000L;
    /**
     * Percent at or below which a low-battery event and alert are raised once while not charging;
     * the alert clears above LOW_BATTERY + 5, that is 20%.
     */
    private static final int LOW_BATTERY = 15;

    // ── Bộ định vị: Fused chính, LocationManager dự phòng ────────────────────
    private FusedLocationProviderClient fused;
    /**
     * Recreated on each fused start and set to null by stopEngine, so a non-null value means fused
     * updates are registered.
     */
    private LocationCallback fusedCb;
    private LocationManager locationManager;
    /**
     * One listener is registered for both the GPS and network providers, so a single removeUpdates
     * call detaches both.
     */
    private LocationListener lmListener;

    // ── Gửi mạng trên luồng nền riêng để không chặn luồng vị trí ─────────────
    private final AtomicBoolean netBusy = new AtomicBoolean(false);
    /**
     * netBusy is the one-send-at-a-time gate: sync sets it with compareAndSet, the executor task
     * clears it after posting its result, and resetNetIfStuck clears it when it replaces the
     * executor.
     */
    private long netStartedAt = 0L; // mốc bắt đầu lượt gửi hiện tại (quá 60 s coi là treo)
    // Lượt gửi treo thì bỏ luồng cũ, mở luồng mạng mới; netGen tách kết quả của luồng cũ.
    private ExecutorService netExecutor;
    /**
     * Volatile because it is written on the handler thread and read on the executor thread when a
     * send finishes.
     */
    private volatile int netGen = 0; // tăng mỗi lần mở luồng mới; callback từ thế hệ cũ bị bỏ

    // ── Trạng thái runtime (chỉ mutate trên luồng riêng của HandlerThread) ───
    private Handler handler;
    /**
     * Location callbacks and handler posts all run on this thread's looper, so onFix, tick and
     * onSyncDone run one at a time and share the runtime fields without locks.
     */
    private HandlerThread thread;
    private GuardStore store;
    private GuardUploader uploader;
    private GuardConfig cfg;
    /**
     * Partial wake lock that is not reference-counted, so the repeated acquire calls from tick
     * only renew its timeout.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * lastFix is the latest accepted fix, lastSaved the last route point, lastDistPt the last fix
     * counted for distance, lastTrk the last track row, and anchor the reference point for
     * movement detection.
     */
    private Location lastFix, lastSaved, lastDistPt, lastTrk, anchor;
    /**
     * lastFixAt is the fix time corrected by its age, not the receipt time; lastLiveFixAt is the
     * lastFixAt that went out in the last Live patch, and 0 means no Live has been sent yet.
     */
    private long lastFixAt, lastSavedAt, lastTrkAt, lastMoveAt, lastLiveAt, lastLiveFixAt,
            lastStatusDocAt, lastFlushAt, lastHeartbeatAt;
    /**
     * engineStartedAt lets the three-minute no-fix check in tick measure from the engine start
     * when no fix has ever arrived.
     */
    private long lastAuthFailAt, lastUploadOkAt, engineStartedAt;

    private String engine = ""; // "fused" | "lm"
    /**
     * Toggled after three minutes without a fix, so the next start alternates between fused and
     * LocationManager.
     */
    private boolean preferFused = true;
    private boolean engineOn = false;
    /**
     * Current sampling interval in ms, read by startEngine when it builds the request.
     */
    private long fixInterval = FIX_MOVING_MS;
    /**
     * A negative value means the distance has not yet been loaded from cfg.
     */
    private float shiftDist = -1f; // nạp một lần từ cfg ở điểm vệt đầu tiên (tránh đọc prefs mỗi fix)
    /**
     * moving starts true so the first fixes are sampled at 1 s; mockReported limits the
     * mock_location event to one per service instance.
     */
    private boolean moving = true, mockReported = false, lastFixMock;
    /**
     * lastNotifText is also reused by onStartCommand, so a repeated start keeps the current
     * notification text.
     */
    private String lastUploadError = "", lastNotifText = "";
    private String appVersion = "";

    /**
     * Starting these flags at the good state means the first check records an event and shows an
     * alert only when the real state is bad.
     */
    private boolean gpsEnabled = true, permOk = true, authOk = true, battOptOk = true, charging = false;
    /**
     * -1 means unknown; buildLive leaves "battery" out while it is negative.
     */
    private int battery = -1;
    private boolean lowBatteryReported = false;
    /**
     * Set once by beginStop; ensureStarted, tick and onFix return early afterwards.
     */
    private boolean stopping = false;
    private BroadcastReceiver sysReceiver;

    // ── Ngữ cảnh GPS-tắt: ghi lại vì sao GPS bị tắt để đội trưởng xem ──
    private long gpsOffSince = 0L;
    /**
     * lastGpsNagAt is reset when GPS turns off so the first reminder comes two minutes later;
     * gpsOffWhy holds the gpsOffContext text until GPS is enabled again.
     */
    private long lastGpsNagAt = 0L;
    private String gpsOffWhy = "";

    // ── Kiểm tra định kỳ app có bị giới hạn pin/chạy nền giữa ca ──
    private static final long BATT_OPT_CHECK_MS = 5 * 60_000L; // không gọi PowerManager mỗi nhịp tick
    private long lastBattOptCheckAt = 0L;

    /**
     * Builds config, store and uploader, enters foreground, starts the guard-gps thread and
     * network executor, then takes the wake lock and registers for system broadcasts. If a shift
     * is open and the last alive mark is more than 90 s old, it records a service_restarted event
     * with the gap length.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        cfg = new GuardConfig(this);
        store = GuardStore.get(this);
        uploader = new GuardUploader(cfg);
        appVersion = readAppVersion();

        createChannels();
        // Entering foreground before the rest of setup keeps the service within the platform's
        // deadline for calling startForeground after a foreground start.
        startInForeground("Đang khởi động định vị…");
        running = true;

        thread = new HandlerThread("guard-gps");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Single-thread executor, so at most one network send runs on it at a time.
        netExecutor = Executors.newSingleThreadExecutor();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        acquireWakeLock();
        registerSystemReceiver();
        GuardWatchdog.schedule(this);

        // Khởi động lại sau quãng gián đoạn dài → lộ trình có vệt trống, phải ghi nhận.
        long now = System.currentTimeMillis();
        long lastAlive = cfg.lastAliveAt();
        // Example: a last alive mark 300 000 ms old is over the 90 000 ms limit, so the event
        // reads "5 phút" of interruption; lastAlive of 0 means no mark was ever written and
        // records nothing.
        if (cfg.shiftActive() && lastAlive > 0 && now - lastAlive > 90_000L) {
            store.addEvent(now, "service_restarted",
                    "Định vị chạy lại sau " + fmtDuration(now - lastAlive) + " gián đoạn (máy tắt nguồn hoặc app bị hệ điều hành đóng)");
        }
        Log.i(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start so that a start request always promotes the service to foreground,
        // reusing the last status text once one exists.
        startInForeground(lastNotifText.isEmpty() ? "Đang khởi động định vị…" : lastNotifText);

        // The stop request is handled on the handler thread so it does not run at the same time as
        // a tick or fix.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            String reason = intent.getStringExtra(EXTRA_REASON);
            handler.post(() -> beginStop(reason));
            return START_NOT_STICKY;
        }
        // An open shift with a session keeps tracking; START_STICKY lets the system recreate the
        // service if it is killed.
        if (cfg.shiftActive() && cfg.hasSession()) {
            handler.post(this::ensureStarted);
            return START_STICKY;
        }
        Log.w(TAG, "Không có ca trực đang mở — dừng dịch vụ");
        // No open shift: finish runs on the handler thread and the service stops without sending
        // anything.
        handler.post(this::finish);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Vuốt app khỏi danh sách gần đây không kết thúc ca: hẹn watchdog hồi sinh sớm.
        if (cfg != null && cfg.shiftActive()) GuardWatchdog.scheduleSoon(this, 5_000L);
        // With no open shift nothing is scheduled and the removal only reaches the superclass.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Clearing the queue first stops any pending tick or finish from running on a thread that
        // is about to quit.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopEngine();
        if (sysReceiver != null) {
            try { unregisterReceiver(sysReceiver); } catch (Exception ignored) {}
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // quitSafely lets messages already due run before the looper exits.
        if (thread != null) thread.quitSafely();
        // shutdown lets a send already on the executor finish, but its handler.post result may
        // never run once the thread has quit.
        if (netExecutor != null) netExecutor.shutdown();
        // Bị hủy giữa ca → hẹn watchdog khởi động lại.
        if (cfg != null && cfg.shiftActive()) GuardWatchdog.scheduleSoon(this, 10_000L);
        // Readers of snapshot() see an empty object once the service is gone.
        snapshot = new JSONObject();
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // VÒNG ĐỜI CA TRỰC
    // ═════════════════════════════════════════════════════════════════════════

    private void ensureStarted() {
        // Can run on every onStartCommand; it refreshes battery, GPS and permission state, starts
        // the engine only if it is off and allowed, and restarts the tick.
        if (stopping) return;
        long now = System.currentTimeMillis();
        readBattery(now);
        checkGps(now);
        checkPermission(now);
        if (lastMoveAt == 0L) lastMoveAt = now;
        if (!engineOn && permOk && gpsEnabled) startEngine();
        lastHeartbeatAt = 0L; // báo sống ngay ở nhịp đầu
        // Removing the pending tick before posting keeps a single tick chain even when
        // ensureStarted runs several times.
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }

    /**
     * Runs on the handler thread; the stopping flag makes a second stop request a no-op.
     */
    private void beginStop(String reason) {
        if (stopping) return;
        stopping = true;
        handler.removeCallbacks(tickRunnable);

        long now = System.currentTimeMillis();
        String stopReason = (reason == null || reason.isEmpty()) ? "Bảo vệ kết thúc ca trực" : reason;
        // The event goes into the store before the flush below, so it is sent with the final batch
        // when the network works.
        store.addEvent(now, "tracking_stopped", stopReason);
        stopEngine();

        // Trạng thái cuối cùng gửi lên: đã hết ca.
        JSONObject live = buildLive(now);
        // The final Live object is a normal snapshot with the state switched to offduty and the
        // stop time and reason added.
        try {
            live.put("trackingState", "offduty");
            live.put("offDutyAt", now);
            live.put("offDutyReason", stopReason);
        } catch (Exception ignored) {}

        // Hạn cứng 25 s cho toàn bộ việc tan ca: mạng chết cũng không giữ service lại.
        handler.postDelayed(this::finish, 25_000L);

        // Lượt gửi cũ còn đang chặn → bỏ luồng đó, mở luồng mới và tăng netGen để bỏ callback cũ.
        if (netBusy.get()) {
            // shutdownNow interrupts the blocked send; incrementing netGen makes its late result
            // be dropped in sync.
            netExecutor.shutdownNow();
            netExecutor = Executors.newSingleThreadExecutor();
            netGen++;
        }

        // finish is reached by whichever comes first, this task or the 25 s deadline posted above.
        netExecutor.execute(() -> {
            try {
                // Live is patched first so the off-duty state is visible even if the flush or
                // status write then fails; a failure skips the remaining steps and leaves the data
                // in the store.
                uploader.patchLive(live);
                flushAll();                 // đẩy mọi điểm còn nằm trong máy
                commitStatusDoc(live, now);
            } catch (Exception e) {
                Log.w(TAG, "Gửi kết thúc ca lỗi (điểm vẫn nằm trong máy): " + e.getMessage());
            }
            // Posted from the executor so finish runs on the handler thread with the other state
            // changes.
            handler.post(this::finish);
        });
    }

    /**
     * Stops location updates, removes the foreground notification and stops the service; onDestroy
     * then releases the remaining resources.
     */
    private void finish() {
        stopEngine();
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /** Nhịp chính: mỗi 5 giây. Không bao giờ tự đóng ca khi mất mạng/GPS. */
    private final Runnable tickRunnable = this::tick;

    /**
     * Each run marks the service alive, ends an over-long shift, refreshes device state, restarts
     * a stalled engine, slows sampling when stationary, decides what to send, updates the
     * notification and snapshot, and reschedules itself.
     */
    private void tick() {
        if (stopping) return;
        long now = System.currentTimeMillis();
        // This path finishes without beginStop, so no tracking_stopped event or off-duty Live is
        // sent.
        if (!cfg.shiftActive()) { finish(); return; }

        cfg.markAlive(now); // dấu sống cho lần khởi động sau đo quãng gián đoạn

        long start = cfg.shiftStartedAt();
        // Example: with maxShiftHours 12 the limit is 12 × 3 600 000 = 43 200 000 ms after the
        // shift start; a start of 0 is treated as unknown and never triggers it.
        if (start > 0 && now - start > cfg.maxShiftHours() * 3_600_000L) {
            // Quá số giờ tối đa của ca → tự kết thúc ca.
            cfg.endShift();
            // The shift is already ended in cfg, so the later onDestroy sees no open shift and
            // schedules no watchdog restart.
            GuardWatchdog.cancel(this);
            beginStop("Tự kết thúc sau " + cfg.maxShiftHours() + " giờ (quên bấm kết thúc ca)");
            return;
        }

        // State checks run before the engine logic so a GPS or permission change seen now takes
        // effect in this same tick.
        readBattery(now);
        checkGps(now);
        nagGpsOff(now); // GPS đang tắt → nhắc lại định kỳ
        checkBatteryOpt(now);
        checkPermission(now);

        // Giành lại wakelock nếu đã bị nhả.
        if (wakeLock == null || !wakeLock.isHeld()) acquireWakeLock();

        if (permOk && gpsEnabled) {
            // The no-fix timer runs from the later of the last fix and the engine start, so a
            // fresh engine gets a full three minutes.
            if (!engineOn) startEngine();
            else if (now - Math.max(lastFixAt, engineStartedAt) > 180_000L) {
                // Không có fix 3 phút → đổi bộ định vị (Fused ↔ LocationManager) và khởi động lại.
                Log.w(TAG, "Không có GPS 3 phút — khởi động lại bộ định vị");
                // When Play services are unavailable startEngine uses LocationManager under either
                // setting, so the toggle only changes engines when fused is usable.
                preferFused = !preferFused;
                restartEngine();
            }
        }

        // Không di chuyển 3 phút → giãn mẫu GPS 30 giây (tiết kiệm pin).
        if (moving && now - lastMoveAt > 180_000L) {
            // Example: the last movement was 200 000 ms ago, more than 180 000 ms, so sampling
            // drops to every 30 s until onFix sees movement again.
            moving = false;
            setFixInterval(30_000L);
        }

        // Luôn báo trạng thái sống mỗi 60 giây, kể cả khi GPS tắt.
        boolean due60 = (now - lastHeartbeatAt) >= 60_000L;
        // Bản đồ Live: chỉ PATCH khi có điểm mới (đứng yên → theo nhịp 60 s).
        boolean doLive = due60 || (moving && lastFixAt > lastLiveFixAt && now - lastLiveAt >= TICK_MS);
        // Đẩy lô điểm mỗi 60 s, lùi 30 s→5 phút khi gửi lỗi.
        boolean doFlush = (now - lastFlushAt) >= 60_000L && now >= flushBackoffUntil;

        // Nothing is sent when neither is due; sync may still skip the send if auth is broken or a
        // send is running.
        if (doLive || doFlush) sync(now, doLive, due60, doFlush);

        // Runs every tick whether or not a send happened, so the notification reflects the latest
        // GPS and upload state.
        updateNotification(now);
        publishSnapshot(now);
        // Rescheduling is the last step, and the early returns above end the chain on purpose.
        handler.postDelayed(tickRunnable, TICK_MS);
    }

    /** Lượt gửi còn chạy quá 60 s coi như treo → bỏ luồng, mở luồng mạng mới.
     *  Trả về true nếu vừa reset. */
    private boolean resetNetIfStuck(long now) {
        // Stuck means a send has held netBusy for at least 60 s; the replacement executor and new
        // netGen leave the old thread's result unused.
        if (netBusy.get() && now - netStartedAt >= 60_000L) {
            Log.w(TAG, "Lượt gửi treo " + ((now - netStartedAt) / 1000L) + " s — mở luồng mạng mới");
            netExecutor.shutdownNow();
            netExecutor = Executors.newSingleThreadExecutor();
            netGen++;
            netBusy.set(false);
            // The stall is reported as an ordinary network error, so it starts the same backoff as
            // a failed send.
            onSyncDone(now, "Mạng không phản hồi", false, false);
            return true;
        }
        return false;
    }

    /** Gửi nền: Live, lô điểm và hồ sơ trạng thái trên luồng mạng; kết quả về luồng chính. */
    private void sync(long now, boolean doLive, boolean statusDue, boolean flushDue) {
        // Example: auth failed 300 000 ms ago, under 600 000 ms, so nothing is sent; after ten
        // minutes one send is tried again.
        if (!authOk && now - lastAuthFailAt < 600_000L) return; // phiên hỏng → 10 phút mới thử lại

        if (resetNetIfStuck(now)) return;

        // Only one send at a time; if one is running, this tick sends nothing and its timestamps
        // stay unchanged, so the next tick decides again.
        if (!netBusy.compareAndSet(false, true)) return;
        netStartedAt = now;
        // Captured on the handler thread so the executor task can tell whether its executor was
        // replaced while it ran.
        final int gen = netGen; // chụp thế hệ: callback thuộc thế hệ cũ bị bỏ

        // Built on the handler thread so the Live object reads the runtime fields together with
        // the ticks and fixes that change them.
        final JSONObject live = doLive ? buildLive(now) : null;
        // Hồ sơ trạng thái ghi tối đa mỗi 2 phút.
        final boolean wantStatus = statusDue && (now - lastStatusDocAt) >= 120_000L;

        // Timestamps advance before the send so a slow or failed send is not started again on
        // every tick; onSyncDone pulls lastHeartbeatAt back 30 s on failure.
        if (doLive) { lastLiveAt = now; lastLiveFixAt = lastFixAt; }
        if (statusDue) lastHeartbeatAt = now;
        if (flushDue) lastFlushAt = now;

        // In this method statusDue is due60, which also forces doLive, so a status write here
        // always has a Live object.
        netExecutor.execute(() -> {
            String err = null;
            boolean authBroken = false;
            try {
                // The steps run in order; an exception from one skips the rest, and that error is
                // what onSyncDone receives.
                if (live != null) uploader.patchLive(live);
                if (flushDue) flushAll();
                if (wantStatus) commitStatusDoc(live, now);
            } catch (GuardUploader.AuthBrokenException e) {
                err = "Phiên đăng nhập hết hạn: " + e.getMessage();
                authBroken = true;
            } catch (Exception e) {
                err = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            // An old-generation task returns before clearing netBusy, because after a reset the
            // flag belongs to the new executor's sends.
            if (gen != netGen) return; // luồng mạng đã bị thay
            final String fErr = err;
            final boolean fAuth = authBroken;
            handler.post(() -> {
                // Checked again on the handler thread, since a reset can happen between the post
                // and its run.
                if (gen != netGen) return;
                onSyncDone(now, fErr, fAuth, wantStatus);
            });
            // Cleared after the post, so the next send can start while onSyncDone is still queued.
            netBusy.set(false);
        });
    }

    /**
     * Runs on the handler thread; success clears the error, the backoff and any auth alert, while
     * an auth error raises the alert once and pauses sends for ten minutes without touching the
     * backoff.
     */
    private void onSyncDone(long startedAt, String error, boolean authError, boolean statusDocWritten) {
        long now = System.currentTimeMillis();
        if (error == null) {
            lastUploadOkAt = now;
            lastUploadError = "";
            flushFailures = 0; flushBackoffUntil = 0L;
            // The two-minute status interval is measured from when the send began, not from when
            // it finished.
            if (statusDocWritten) lastStatusDocAt = startedAt;
            if (!authOk) { authOk = true; cancelAlert(ALERT_AUTH); }
            return;
        }
        Log.w(TAG, "Gửi lỗi: " + error);
        lastUploadError = error;
        if (authError) {
            // The alert is shown only on the change from good to broken, not on every failed
            // retry.
            if (authOk) showAlert(ALERT_AUTH, "Cần đăng nhập lại",
                    "Mở app PHR Hiện trường → Điểm danh để đăng nhập lại. Vị trí vẫn đang được lưu trong máy.");
            authOk = false;
            lastAuthFailAt = now;
            return;
        }
        // flushFailures++ uses the count before the increment: successive failures wait 30, 60,
        // 120 and 240 s, and from the fifth on min(300 000, 480 000) gives 300 s; capping the
        // shift at 4 also keeps it from growing further.
        flushBackoffUntil = now + Math.min(300_000L, 30_000L << Math.min(flushFailures++, 4));
        // Example: with the heartbeat placed 30 000 ms in the past, due60 fires 30 s later, so the
        // next Live attempt comes after 30 s instead of 60 s.
        lastHeartbeatAt = now - 30_000L; // thử lại trạng thái sau tối đa 30 giây, không đợi tới nhịp 60 s
    }
    /**
     * Consecutive failed sends, reset to 0 by the next success.
     */
    private int flushFailures = 0;
    private long flushBackoffUntil = 0L;

    /** Đẩy sạch điểm, vệt và sự kiện theo lô. Lỗi giữa chừng thì lần sau gửi lại
        (có thể trùng điểm nhưng không mất điểm). Trả về số điểm đã gửi. */
    private int flushAll() throws Exception {
        // Reads up to a batch of points, events and track rows without removing them, commits them
        // in one write, and deletes only what was read; at most 40 loops run per call.
        int total = 0;
        // spooledOld marks that a batch held data more than 180 000 ms old.
        boolean spooledOld = false; // có dữ liệu cũ hơn 3 phút → gắn offlineSyncAt lên bản Live
        for (int loops = 0; loops < 40; loops++) { // tối đa 40 lô mỗi lần
            // Reading does not remove rows; if the commit throws, the same rows are read again
            // next time, which can send points twice but does not lose them.
            List<GuardStore.Pt> pts = store.points(BATCH_POINTS);
            List<GuardStore.Ev> evs = store.events(BATCH_EVENTS);
            List<GuardStore.Pt> tracks = store.tracks(TRK_BATCH);
            if (pts.isEmpty() && evs.isEmpty() && tracks.isEmpty()) break;

            // Age checks use the time of this loop, so a long flush can mark later batches as old.
            long now = System.currentTimeMillis();
            JSONArray writes = new JSONArray();

            // Vệt: tối đa TRK_PER_DOC điểm mỗi document.
            for (int s = 0; s < tracks.size(); s += TRK_PER_DOC) {
                 // Example: 320 track rows give groups of 150, 150 and 20; each group is non-empty
                 // because s stays below the size.
                 List<GuardStore.Pt> grp = tracks.subList(s, Math.min(tracks.size(), s + TRK_PER_DOC));
                 // Only the first point of a group is checked, and it is the oldest only if the
                 // store returns rows in time order.
                 if (now - grp.get(0).ts > 180_000L) spooledOld = true;
                 writes.put(uploader.createWrite("gps_tracks", trackFields(grp, now)));
            }

            for (GuardStore.Pt p : pts) {
                if (now - p.ts > 180_000L) spooledOld = true;
                writes.put(uploader.createWrite("gps_locations", pointFields(p, now)));
            }
            for (GuardStore.Ev e : evs) {
                writes.put(uploader.createWrite("gps_events", eventFields(e)));
            }
            // One commit carries the tracks, points and events of this loop; if it throws, nothing
            // below runs and the exception reaches the caller.
            uploader.commit(writes);

            // Xoá ĐÚNG những gì đã gửi (theo id liên tiếp) — điểm chụp THÊM lúc đang gửi không bị xoá.
            if (!pts.isEmpty()) store.deletePointsUpTo(pts.get(pts.size() - 1).id);
            if (!evs.isEmpty()) store.deleteEventsUpTo(evs.get(evs.size() - 1).id);
            if (!tracks.isEmpty()) store.deleteTracksUpTo(tracks.get(tracks.size() - 1).id);

            // The total counts points and track rows but not events.
            total += pts.size() + tracks.size();
            // Example: 200 points read means the point batch may be full, so another loop runs;
            // 150 points, 10 events and 900 track rows all fall short of their limits, so the
            // flush stops.
            if (pts.size() < BATCH_POINTS && evs.size() < BATCH_EVENTS && tracks.size() < TRK_BATCH) break;
        }
        if (spooledOld) {
            // Sent only after every batch has committed, marking on Live when old data arrived.
            uploader.patchLive(new JSONObject().put("offlineSyncAt", System.currentTimeMillis()));
        }
        return total;
    }

    /** Ghi (merge) hồ sơ trạng thái ca trực của nhân viên từ bản Live. */
    private void commitStatusDoc(JSONObject status, long now) throws Exception {
        // A null status writes nothing.
        if (status == null) return;
        JSONObject f = GuardUploader.toFsFields(status);
        // updatedAt is set from the time the send began, not the commit time.
        f.put("updatedAt", GuardUploader.fsTime(now));
        // Merge write to the status document keyed by the employee id, so fields not in this Live
        // object are left as they are.
        uploader.commit(new JSONArray().put(
                uploader.mergeWrite("diemdanh_gps", cfg.uid(), f)));
    }

    // ═════════════════════════════════════════════════════════════════════════
    // DỰNG DỮ LIỆU GỬI
    // ═════════════════════════════════════════════════════════════════════════

    private JSONObject buildLive(long now) {
        // Builds the flat Live object from cfg, the runtime flags and the latest fix; a failure
        // while filling it is logged and the partly filled object is still returned.
        JSONObject o = new JSONObject();
        try {
            o.put("odoo_id", cfg.uid());
            o.put("odoo_name", cfg.name());
            o.put("departmentId",   cfg.deptId());
            o.put("departmentName", cfg.deptName());
            o.put("positionName",   cfg.posName());
            o.put("isSecurity", true);
            o.put("source", SRC);
            o.put("trackingState", "active");
            o.put("lostReason", "");
            o.put("appStatus", SRC);
            o.put("isAppInBackground", false);

            // Priority is permission, then GPS off, then searching; example: with permission and
            // GPS on, a fix 150 000 ms old is over 120 000 ms, so the issue is "searching".
            String issue = "";
            if (!permOk) issue = "permission";
            else if (!gpsEnabled) issue = "off";
            else if (lastFix == null || now - lastFixAt > 120_000L) issue = "searching";
            // Only permission loss and GPS off report "denied"; searching still reports "active".
            o.put("gpsStatus", (issue.equals("permission") || issue.equals("off")) ? "denied" : "active");
            o.put("gpsIssue", issue);
            o.put("gpsEnabled", gpsEnabled);
            o.put("gpsOffWhy", gpsEnabled ? "" : gpsOffWhy); // ngữ cảnh GPS-tắt lộ lên đội trưởng
            o.put("batteryOptOk", battOptOk);
            try {
                // A failure reading power-save mode only leaves the field out.
                o.put("powerSave", ((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode());
            } catch (Exception ignored) {}
            if (battery >= 0) o.put("battery", battery);
            o.put("charging", charging);
            o.put("moving", moving);
            o.put("engine", engine);
            o.put("appVersion", appVersion);
            o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("androidSdk", Build.VERSION.SDK_INT);
            // Counts stored route points plus track rows waiting to be flushed.
            o.put("pendingPoints", store.pointCount() + store.trackCount());
            o.put("authOk", authOk);
            o.put("shiftStartedAt", cfg.shiftStartedAt());
            o.put("shiftDistanceM", Math.round(cfg.shiftDistance()));
            o.put("lastHeartbeatAt", now);
            o.put("updatedAt", now);

            // A local copy keeps one fix for all the fields below.
            Location fix = lastFix;
            if (fix != null) {
                o.put("latitude", fix.getLatitude());
                o.put("longitude", fix.getLongitude());
                // One decimal: 12.345 × 10 = 123.45 rounds to 123, giving 12.3; a fix without
                // accuracy reports 999.0.
                o.put("accuracy", fix.hasAccuracy() ? Math.round(fix.getAccuracy() * 10) / 10.0 : 999.0);
                if (fix.hasSpeed()) o.put("speed", Math.round(fix.getSpeed() * 10) / 10.0);
                if (fix.hasBearing()) o.put("heading", Math.round(fix.getBearing()));
                o.put("lastGpsUpdateAt", lastFixAt);
                // fixAgeSec is whole seconds and never negative.
                o.put("fixAgeSec", Math.max(0, (now - lastFixAt) / 1000));
                o.put("mock", lastFixMock);
            }
        } catch (Exception e) {
            Log.w(TAG, "buildLive: " + e.getMessage());
        }
        return o;
    }

    /**
     * Each value is wrapped in GuardUploader's typed-value helpers; the id and name fields use
     * "employeeId" and "employeeName", unlike the Live and event documents.
     */
    private JSONObject pointFields(GuardStore.Pt p, long now) throws Exception {
        JSONObject f = new JSONObject();
        f.put("employeeId", GuardUploader.fsString(cfg.uid()));
        f.put("employeeName", GuardUploader.fsString(cfg.name()));
        f.put("departmentId",   GuardUploader.fsString(cfg.deptId()));
        f.put("departmentName", GuardUploader.fsString(cfg.deptName()));
        f.put("positionId",     GuardUploader.fsString(cfg.posId()));
        f.put("positionName",   GuardUploader.fsString(cfg.posName()));
        f.put("isSecurity",     GuardUploader.fsBool(true));
        f.put("latitude", GuardUploader.fsDouble(p.lat));
        f.put("longitude", GuardUploader.fsDouble(p.lng));
        // A negative stored accuracy is sent as 999, the same placeholder buildLive uses for a
        // missing accuracy; negative speed and heading are left out.
        f.put("accuracy", GuardUploader.fsDouble(p.acc >= 0 ? p.acc : 999));
        if (p.spd >= 0) f.put("speed", GuardUploader.fsDouble(p.spd));
        if (p.brg >= 0) f.put("heading", GuardUploader.fsDouble(p.brg));
        f.put("moving", GuardUploader.fsBool(p.moving));
        f.put("timestamp", GuardUploader.fsTime(p.ts));
        f.put("device", GuardUploader.fsString("native-service"));
        f.put("source", GuardUploader.fsString(SRC));
        // Example: a point 240 000 ms older than the flush time exceeds 180 000 ms and is flagged
        // as synced from offline.
        f.put("syncedFromOffline", GuardUploader.fsBool(now - p.ts > 180_000L));
        if (p.mock) f.put("mock", GuardUploader.fsBool(true));
        return f;
    }

    /** Một document vệt: các mảng song song (thời gian, vĩ độ, kinh độ, sai số, tốc độ) cho một nhóm điểm. */
    private JSONObject trackFields(List<GuardStore.Pt> grp, long now) throws Exception {
        // The five arrays stay index-aligned, one entry per point, so entry i of each describes
        // the same point.
        JSONArray tA = new JSONArray(), laA = new JSONArray(), loA = new JSONArray(),
                  acA = new JSONArray(), spA = new JSONArray();
        for (GuardStore.Pt p : grp) {
            tA.put(GuardUploader.fsInt(p.ts));
            // Seven decimals: 10.123456789 × 1e7 rounds to 101234568, giving 10.1234568.
            laA.put(GuardUploader.fsDouble(Math.round(p.lat * 1e7) / 1e7));
            loA.put(GuardUploader.fsDouble(Math.round(p.lng * 1e7) / 1e7));
            // Accuracy is whole metres, with 999 for a missing value; speed keeps one decimal with
            // -1.0 for a missing value.
            acA.put(GuardUploader.fsInt(p.acc >= 0 ? Math.round(p.acc) : 999));
            spA.put(GuardUploader.fsDouble(p.spd >= 0 ? Math.round(p.spd * 10) / 10.0 : -1.0));
        }
        // grp is never empty here, so first and last exist; "start" and "end" use their
        // timestamps.
        GuardStore.Pt first = grp.get(0), last = grp.get(grp.size() - 1);
        JSONObject f = new JSONObject();
        f.put("employeeId", GuardUploader.fsString(cfg.uid()));
        f.put("employeeName", GuardUploader.fsString(cfg.name()));
        f.put("departmentId",   GuardUploader.fsString(cfg.deptId()));
        f.put("departmentName", GuardUploader.fsString(cfg.deptName()));
        // The date string comes from GuardUploader.vnDate of the first point, so a group crossing
        // midnight is filed under the first point's day.
        f.put("date", GuardUploader.fsString(GuardUploader.vnDate(first.ts)));
        f.put("start", GuardUploader.fsTime(first.ts));
        f.put("end", GuardUploader.fsTime(last.ts));
        f.put("n", GuardUploader.fsInt(grp.size()));
        f.put("t", arr(tA));
        f.put("lat", arr(laA));
        f.put("lng", arr(loA));
        f.put("acc", arr(acA));
        f.put("spd", arr(spA));
        // Late when the newest point of the group is more than 180 000 ms old at flush time.
        f.put("syncedLate", GuardUploader.fsBool(now - last.ts > 180_000L));
        f.put("source", GuardUploader.fsString(SRC));
        f.put("device", GuardUploader.fsString(Build.MANUFACTURER + " " + Build.MODEL));
        return f;
    }

    private static JSONObject arr(JSONArray values) throws Exception {
        // Wraps an array of typed values in the arrayValue/values shape used by the other typed
        // fields.
        return new JSONObject().put("arrayValue", new JSONObject().put("values", values));
    }

    /** Chênh lệch giữa hai hướng, trong khoảng 0..180 độ. */
    private static float angleDiff(float a, float b) {
        // Example: a = 350, b = 10 gives |340| % 360 = 340, which is over 180, so the result is
        // 20.
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }

    /**
     * Event documents use "odoo_id" and "odoo_name" and carry the local time both as an ISO string
     * and as a time value.
     */
    private JSONObject eventFields(GuardStore.Ev e) throws Exception {
        JSONObject f = new JSONObject();
        f.put("odoo_id", GuardUploader.fsString(cfg.uid()));
        f.put("odoo_name", GuardUploader.fsString(cfg.name()));
        f.put("departmentId",   GuardUploader.fsString(cfg.deptId()));
        f.put("departmentName", GuardUploader.fsString(cfg.deptName()));
        f.put("positionName",   GuardUploader.fsString(cfg.posName()));
        f.put("eventType", GuardUploader.fsString(e.type));
        f.put("description", GuardUploader.fsString(e.msg));
        f.put("date", GuardUploader.fsString(GuardUploader.vnDate(e.ts)));
        f.put("localTimestamp", GuardUploader.fsString(GuardUploader.iso(e.ts)));
        f.put("device", GuardUploader.fsString(Build.MANUFACTURER + " " + Build.MODEL));
        f.put("source", GuardUploader.fsString(SRC));
        f.put("timestamp", GuardUploader.fsTime(e.ts));
        return f;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ĐỊNH VỊ — Fused chính, LocationManager dự phòng (cùng luồng riêng)
    // ═════════════════════════════════════════════════════════════════════════

    private void startEngine() {
        // Without fine location no engine starts and permOk turns false, so tick and restartEngine
        // stop trying until checkPermission sees the permission again.
        if (!hasFine()) { permOk = false; return; }
        // Recorded before either engine starts so the three-minute no-fix check counts from this
        // attempt.
        engineStartedAt = System.currentTimeMillis();
        // Fused is used only when preferred and Play services report SUCCESS; otherwise, or after
        // a non-security failure, control falls through to LocationManager.
        if (preferFused && playServicesOk()) {
            try {
                if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
                // Example: fixInterval 30 000 gives a minimum update interval of 15 000 ms;
                // fixInterval 1 000 gives max(1 000, 500) = 1 000 ms.
                LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, fixInterval)
                        .setMinUpdateIntervalMillis(Math.max(1_000L, fixInterval / 2))
                        .setMinUpdateDistanceMeters(0f)
                        .setWaitForAccurateLocation(false)
                        .setMaxUpdateDelayMillis(0L) // nhận từng điểm ngay, không gom
                        .build();
                fusedCb = new LocationCallback() {
                    @Override public void onLocationResult(LocationResult result) {
                        // Results are delivered on the guard-gps looper, so onFix runs on the same
                        // thread as tick; a batch is handled one location at a time.
                        for (Location loc : result.getLocations()) GpsTrackingService.this.onFix(loc);
                    }
                };
                fused.requestLocationUpdates(req, fusedCb, thread.getLooper());
                engine = "fused";
                engineOn = true;
                Log.i(TAG, "Định vị: Fused, " + fixInterval + " ms");
                return;
            } catch (SecurityException e) {
                permOk = false;
                return;
            } catch (Exception e) {
                // Any other fused failure falls through to LocationManager below.
                Log.w(TAG, "Fused lỗi, chuyển GPS thuần: " + e.getMessage());
            }
        }
        try {
            // Provider on/off callbacks are empty; GPS switching is tracked through the
            // PROVIDERS_CHANGED broadcast and checkGps.
            lmListener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) { onFix(loc); }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
            };
            // Lấy cả GPS và Mạng (nguồn nào đang bật thì dùng nguồn đó).
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        fixInterval, 0f, lmListener, thread.getLooper());
            // If neither provider is enabled, the engine is still marked on with no updates, and
            // tick's three-minute check restarts it later.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        fixInterval, 0f, lmListener, thread.getLooper());
            engine = "lm";
            engineOn = true;
            Log.i(TAG, "Định vị: LocationManager, " + fixInterval + " ms");
        } catch (SecurityException e) {
            // The engine stays off; checkPermission later compares permOk with the real permission
            // state.
            permOk = false;
        } catch (Exception e) {
            Log.e(TAG, "Không khởi động được định vị: " + e.getMessage());
        }
    }

    /**
     * Removes whichever engine is registered, ignoring failures, and clears both callbacks so a
     * later start registers fresh ones.
     */
    private void stopEngine() {
        if (fused != null && fusedCb != null) {
            try { fused.removeLocationUpdates(fusedCb); } catch (Exception ignored) {}
        }
        fusedCb = null;
        if (locationManager != null && lmListener != null) {
            try { locationManager.removeUpdates(lmListener); } catch (Exception ignored) {}
        }
        lmListener = null;
        // engineOn turns false even if removal threw, so tick will start a new engine.
        engineOn = false;
    }

    /**
     * Restarts only when both permission and GPS are good; otherwise the engine stays off until a
     * check turns them back on.
     */
    private void restartEngine() {
        stopEngine();
        if (permOk && gpsEnabled) startEngine();
    }

    /** Đổi nhịp lấy mẫu (1 s khi đi / 30 s khi đứng) bằng cách khởi động lại engine. */
    private void setFixInterval(long ms) {
        // Same interval means no restart; a change while the engine is on re-registers the request
        // with the new interval.
        if (fixInterval == ms) return;
        fixInterval = ms;
        if (engineOn) restartEngine();
    }

    private void onFix(Location loc) {
        // Fixes that arrive after stopping are ignored, so nothing is added to the store during
        // the final flush.
        if (stopping || loc == null) return;
        long now = System.currentTimeMillis();
        // Example: a fix 150 000 ms old exceeds MAX_FIX_AGE_MS and changes nothing, not even
        // lastFix.
        long fixAge = fixAgeMs(loc, now);
        if (fixAge > MAX_FIX_AGE_MS) return; // fix quá cũ (hơn 2 phút) — bỏ qua
        boolean mock = isMock(loc);
        lastFix = loc;
        // Example: a fix 3 000 ms old gets lastFixAt = now − 3 000; a negative age from a clock
        // mismatch counts as 0.
        lastFixAt = now - Math.max(0, fixAge);
        lastFixMock = mock;

        // Vị trí giả lập: ghi sự kiện một lần và báo sống ngay.
        if (mock && !mockReported) {
            // The event is queued in the store, and clearing the heartbeat makes the next tick
            // send Live with the mock flag.
            mockReported = true;
            store.addEvent(now, "mock_location", "Phát hiện vị trí giả lập (ứng dụng giả GPS) trên máy");
            lastHeartbeatAt = 0L;
        }

        // A fix without accuracy is treated as 50 m for every threshold below.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 50f;

        // Phát hiện di chuyển: rời khỏi mốc neo quá bán kính, hoặc có tốc độ rõ ràng.
        if (anchor == null) { anchor = loc; lastMoveAt = now; }
        else if (anchor.distanceTo(loc) > Math.max(MOVE_RADIUS_M, acc)
                || (loc.hasSpeed() && loc.getSpeed() > 1.5f && acc <= 30f)) {
            // Example: with accuracy 10 m the radius is 25 m, so a 30 m move resets the anchor; so
            // does a speed of 2 m/s with accuracy 20 m, even inside the radius.
            anchor = loc; lastMoveAt = now;
            // Resuming movement switches sampling back to 1 s through setFixInterval, which
            // restarts the engine.
            if (!moving) { moving = true; setFixInterval(FIX_MOVING_MS); }
        }

        // Chỉ lưu lịch sử với fix đủ chính xác.
        if (acc <= HISTORY_MAX_ACC_M) {
            // Vệt đi: đủ quãng, hoặc rẽ hướng rõ khi đang đi, hoặc tối thiểu một điểm mỗi phút.
            if (lastTrk == null
                    || (lastFixAt - lastTrkAt >= TRK_MIN_GAP_MS
                        && (lastTrk.distanceTo(loc) >= (moving ? Math.max(TRK_MIN_DIST_M, Math.min(acc * 0.5f, 15f)) : Math.max(10f, acc))
                            || (moving && loc.hasBearing() && lastTrk.hasBearing() && loc.hasSpeed()
                                && loc.getSpeed() > 1f
                                && angleDiff(loc.getBearing(), lastTrk.getBearing()) > TRK_TURN_DEG
                                && lastTrk.distanceTo(loc) >= 1.5f)))
                    || (lastFixAt - lastTrkAt >= 60_000L)) {
                // Distance threshold example: moving at 20 m accuracy needs max(3, min(10, 15)) =
                // 10 m; stationary at 40 m accuracy needs max(10, 40) = 40 m. A turn of over 20°
                // at speed over 1 m/s and at least 1.5 m also counts, and 60 s without a row
                // forces one.
                store.addTrack(loc, lastFixAt);
                // lastTrkAt uses the age-corrected fix time, the same clock the gap checks above
                // use.
                lastTrk = loc; lastTrkAt = lastFixAt;
                // Cộng dồn quãng đường ca trực (chỉ với fix tốt, bỏ bước nhảy ≥ 2 km).
                if (shiftDist < 0f) shiftDist = cfg.shiftDistance();
                // Only fixes within 30 m update the distance; weaker fixes still make track rows.
                if (acc <= 30f) {
                    // lastDistPt also advances while stationary, so the first step after movement
                    // resumes starts from the last good stationary fix.
                    if (lastDistPt != null && moving) {
                        float step = lastDistPt.distanceTo(loc);
                        // A step of 2 000 m or more is skipped, but lastDistPt still moves to this
                        // fix, so the jump is not counted on the next step either.
                        if (step < 2000f) {
                            shiftDist += step;
                            // Stored in cfg on each step so the distance survives a service
                            // restart.
                            cfg.setShiftDistance(shiftDist);
                        }
                    }
                    lastDistPt = loc;
                }
            }

            // Điểm lộ trình: đủ thời gian và quãng, hoặc quá 2 phút chưa lưu.
            if (lastSaved == null) { store.addPoint(loc, lastFixAt, moving, mock); lastSaved = loc; lastSavedAt = lastFixAt; }
            else {
                // Example: gap 45 s, distance 25 m and accuracy 50 m give a threshold of max(20,
                // 30) = 30 m, so nothing is saved; once the gap reaches 120 s the point is saved
                // regardless of distance.
                long gap = lastFixAt - lastSavedAt;
                float d = lastSaved.distanceTo(loc);
                float minDist = Math.max(SAVE_MIN_DIST_M, 0.6f * acc);
                if ((gap >= SAVE_MIN_GAP_MS && d >= minDist) || gap >= SAVE_KEEPALIVE_MS) {
                    store.addPoint(loc, lastFixAt, moving, mock);
                    lastSaved = loc; lastSavedAt = lastFixAt;
                }
            }
        }

        // A local copy, so an unregister from another thread during the call cannot cause a null
        // call.
        Listener l = listener;
        if (l != null) {
            try {
                JSONObject j = new JSONObject();
                j.put("latitude", loc.getLatitude());
                j.put("longitude", loc.getLongitude());
                j.put("accuracy", acc);
                if (loc.hasSpeed()) j.put("speed", loc.getSpeed());
                if (loc.hasBearing()) j.put("heading", loc.getBearing());
                j.put("timestamp", lastFixAt);
                j.put("moving", moving);
                j.put("mock", mock);
                // Called for every fix that passed the age filter, including ones too inaccurate
                // for the store.
                l.onLocation(j);
            } catch (Exception ignored) {}
        }

        // Chưa gửi Live lần nào → chạy nhịp ngay để báo sống và cập nhật bản đồ.
        if (lastLiveFixAt == 0) {
            // The first fix before any Live has been sent runs a tick at once instead of waiting
            // up to 5 s; the reposted tick keeps a single chain.
            lastHeartbeatAt = 0L;
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Sự kiện: GPS, quyền, pin
    // ═════════════════════════════════════════════════════════════════════════

    private void checkGps(long now) {
        // Acts only on changes: turning off records a denied event, raises the GPS alert and stops
        // the engine; turning on records an enabled event, clears the alert and restarts the
        // engine.
        boolean on = true;
        // If the query throws, GPS is taken as on.
        try { on = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
        if (on == gpsEnabled) return; // chỉ xử lý khi trạng thái đổi
        gpsEnabled = on;
        if (!on) {
            gpsOffSince = now;
            lastGpsNagAt = now;
            // The context is captured at the moment of the change and kept in gpsOffWhy for Live
            // until GPS returns.
            gpsOffWhy = gpsOffContext();
            store.addEvent(now, "denied",
                    "GPS bị tắt trên điện thoại — " + gpsOffWhy);
            showAlert(ALERT_GPS, "GPS đã bị tắt!",
                    "Bật lại định vị ngay. Đội trưởng đã được báo về sự kiện này.");
            stopEngine();
        } else {
            gpsOffSince = 0L;
            gpsOffWhy = "";
            store.addEvent(now, "enabled", "GPS đã được bật lại");
            cancelAlert(ALERT_GPS);
            restartEngine();
        }
        // Any change makes the next tick send status without waiting for the 60 s interval.
        lastHeartbeatAt = 0L; // báo trạng thái mới ngay
    }

    /**
     * Acts only on changes: loss records an event, raises the alert and stops the engine; return
     * clears the alert and restarts the engine.
     */
    private void checkPermission(long now) {
        boolean ok = hasFine();
        if (ok == permOk) return;
        permOk = ok;
        if (!ok) {
            store.addEvent(now, "denied", "Quyền vị trí của app bị thu hồi");
            showAlert(ALERT_PERM, "Mất quyền vị trí",
                    "Mở app PHR Hiện trường → Điểm danh để cấp lại quyền vị trí.");
            stopEngine();
        } else {
            cancelAlert(ALERT_PERM);
            restartEngine();
        }
        lastHeartbeatAt = 0L; // báo trạng thái mới ngay
    }

    /**
     * Kiểm tra mỗi 5 phút app có bị tối ưu pin hoặc hạn chế chạy nền không;
     * khi trạng thái đổi thì ghi sự kiện và hiện/hủy cảnh báo.
     */
    private void checkBatteryOpt(long now) {
        // Checks run at most once per BATT_OPT_CHECK_MS; the state counts as restricted if battery
        // optimisation applies or background use is restricted.
        if (now - lastBattOptCheckAt < BATT_OPT_CHECK_MS) return;
        lastBattOptCheckAt = now;
        // A failure while checking counts as not restricted.
        boolean ok = true;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) ok = false;
            }
            // Android 9+: app có thể bị hạn chế chạy nền.
            if (Build.VERSION.SDK_INT >= 28) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (am != null && am.isBackgroundRestricted()) ok = false;
            }
        } catch (Exception ignored) {}
        // Only a change records an event and shows or clears the alert.
        if (ok == battOptOk) return;
        battOptOk = ok;
        if (!ok) {
            store.addEvent(now, "battery_restricted",
                    "App bị giới hạn pin giữa ca — máy có thể tự đóng app (" + Build.MANUFACTURER + ")");
            showAlert(ALERT_BATT_OPT, "App bị giới hạn pin!",
                    "Máy vừa đặt lại tối ưu pin cho PHR Hiện trường — tắt màn hình có thể mất vị trí. Bấm vào đây, chọn \"Kiểm tra máy\".");
        } else {
            store.addEvent(now, "battery_ok", "Pin: đã bỏ giới hạn cho app");
            cancelAlert(ALERT_BATT_OPT);
        }
        lastHeartbeatAt = 0L; // báo trạng thái mới ngay
    }

    /** GPS vẫn tắt giữa ca: nhắc lại mỗi 2 phút (chỉ thông báo, không ghi sự kiện). */
    private void nagGpsOff(long now) {
        // Runs only while GPS is off after a change recorded by checkGps, because gpsOffSince is 0
        // otherwise.
        if (gpsEnabled || gpsOffSince == 0L) return;
        if (now - lastGpsNagAt < GPS_NAG_MS) return;
        lastGpsNagAt = now;
        // Example: GPS off for 7 minutes shows "7 phút"; under one minute still shows 1.
        showAlert(ALERT_GPS, "GPS vẫn đang TẮT — " + Math.max(1, (now - gpsOffSince) / 60_000L) + " phút",
                "Bật lại Vị trí ngay: kéo thanh thông báo xuống, bấm Vị trí. Đội trưởng đang theo dõi, máy sẽ nhắc mỗi 2 phút.");
    }

    /**
     * Mô tả ngắn ngữ cảnh lúc GPS bị tắt cho trường gpsOffWhy: chế độ máy bay, tiết kiệm pin,
     * màn hình đang mở/tắt, mức pin và trạng thái sạc.
     */
    private String gpsOffContext() {
        // The first matching cause wins: airplane mode, then power-save, then screen on (taken as
        // switched off by hand), else screen off; screen state, power-save when airplane mode won,
        // and battery are appended after.
        boolean planeOn = false, psOn = false, screenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) { screenOn = pm.isInteractive(); psOn = pm.isPowerSaveMode(); }
        } catch (Exception ignored) {}
        try { planeOn = Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0; } catch (Exception ignored) {}
        // Refreshes battery and charging first so the text carries current values; this can also
        // raise the low-battery alert.
        readBattery(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder(planeOn ? "bật Chế độ máy bay"
                : psOn ? "đang bật Tiết kiệm pin"
                : screenOn ? "nghi tắt tay (màn hình đang mở)"
                : "máy tự tắt khi màn hình tắt");
        sb.append(" · màn hình ").append(screenOn ? "mở" : "tắt");
        if (psOn && planeOn) sb.append(" · Tiết kiệm pin");
        if (battery >= 0) sb.append(" · pin ").append(battery).append("%").append(charging ? " (đang sạc)" : "");
        return sb.toString();
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without keeping a receiver.
     */
    private void readBattery(long now) {
        try {
            Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b == null) return;
            int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Example: level 45 with scale 50 gives round(45 × 100 / 50) = 90%; a missing level
            // leaves the previous value.
            if (level >= 0 && scale > 0) battery = Math.round(level * 100f / scale);
            int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Plugged into any power source, or a status of charging or full, counts as charging.
            charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    || status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception ignored) { return; }

        // Example: 12% while unplugged records one event and alert; further ticks at 12% do
        // nothing until the flag resets.
        if (battery >= 0 && battery <= LOW_BATTERY && !charging && !lowBatteryReported) {
            lowBatteryReported = true;
            store.addEvent(now, "battery_low", "Pin yếu " + battery + "%");
            showAlert(ALERT_BATTERY, "Pin yếu " + battery + "%",
                    "Cắm sạc để định vị ca trực không bị gián đoạn.");
            lastHeartbeatAt = 0L;
        }
        // Đang sạc hoặc pin đã lên trên 20% → hủy cảnh báo, cho phép báo lại lần sau.
        if (charging || battery >  LOW_BATTERY + 5) {
            // The 15% to 20% band keeps the alert without resetting, so a level moving around 15%
            // does not raise it repeatedly.
            if (lowBatteryReported) cancelAlert(ALERT_BATTERY);
            lowBatteryReported = false;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Sự kiện hệ thống: đổi on/off GPS, tắt nguồn máy
    // ═════════════════════════════════════════════════════════════════════════

    private void registerSystemReceiver() {
        // GPS changes and plug changes are posted to the handler thread; shutdown is handled
        // inline on the receiving thread.
        sysReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                String a = intent.getAction();
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(a)) {
                    handler.post(() -> checkGps(System.currentTimeMillis()));
                } else if (Intent.ACTION_SHUTDOWN.equals(a)) {
                    // Runs inline rather than through the handler and blocks the receiving thread
                    // for up to about 4 s while it sends.
                    onShutdown();
                } else {
                    // Cắm/rút sạc: đọc lại pin và báo sống ngay.
                    handler.post(() -> { readBattery(System.currentTimeMillis()); lastHeartbeatAt = 0L; });
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        f.addAction(Intent.ACTION_SHUTDOWN);
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered not exported, so only system broadcasts reach
            // it.
            registerReceiver(sysReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sysReceiver, f);
        }
    }

    /** Máy sắp tắt nguồn: ghi sự kiện và cố gửi trạng thái "shutdown" trong khoảng 4 giây. */
    private void onShutdown() {
        // Records the event, then sends the shutdown Live and the status document on two threads
        // at once, waiting about 4 s in total.
        long now = System.currentTimeMillis();
        store.addEvent(now, "device_shutdown", "Điện thoại bị tắt nguồn");
        try {
            // Gửi song song bản Live và hồ sơ trạng thái, chờ tối đa 4 giây tổng cộng.
            JSONObject live = buildLive(now);
            live.put("trackingState", "shutdown");
            live.put("shutdownAt", now);
            // Passes 3 000 ms values to patchLive so that request fits inside the overall 4 s
            // wait.
            Thread t1 = new Thread(() -> { try { uploader.patchLive(live, 3000, 3000); } catch (Exception ignored) {} });
            Thread t2 = new Thread(() -> { try { commitStatusDoc(live, now); } catch (Exception ignored) {} });
            t1.start(); t2.start();
            // Both joins share one 4 s budget: if t1 takes the full 4 s, t2 gets max(1, 0) = 1 ms.
            t1.join(4000); t2.join(Math.max(1, 4000 - (System.currentTimeMillis() - now)));
        } catch (Exception ignored) {}
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Notification & snapshot
    // ═════════════════════════════════════════════════════════════════════════

    private PendingIntent openAppIntent() {
        // Opens MainActivity from a notification; SINGLE_TOP reuses an activity already on top
        // instead of stacking another.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT means the ongoing notification and every alert share
        // one PendingIntent.
        return PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ongoing, low-priority notification on the tracking channel; setOnlyAlertOnce keeps text
     * updates silent.
     */
    private Notification buildNotification(String text) {
        return new NotificationCompat.Builder(this, CH_TRACK)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Ca trực đang được ghi nhận")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(openAppIntent())
                .build();
    }

    /**
     * From API 29 the foreground start declares the location service type; a failure is only
     * logged.
     */
    private void startInForeground(String text) {
        try {
            Notification n = buildNotification(text);
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground lỗi: " + e.getMessage());
        }
    }

    /**
     * Status priority is permission, GPS off, searching, then the fix time, accuracy and battery;
     * a login warning goes in front, or a pending-point count is appended after an upload error.
     */
    private void updateNotification(long now) {
        String text;
        if (!permOk) text = "Thiếu quyền vị trí — mở app để cấp lại";
        else if (!gpsEnabled) text = "GPS đang TẮT — bật lại định vị ngay";
        else if (lastFix == null || now - lastFixAt > 120_000L) text = "Đang tìm tín hiệu GPS…";
        else {
            // The time is formatted with the device's default time zone.
            text = "Vị trí lúc " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastFixAt))
                    + " · ±" + Math.round(lastFix.getAccuracy()) + " m";
            if (battery >= 0) text += " · Pin " + battery + "%";
        }
        if (!authOk) text = "Cần mở app đăng nhập lại · " + text;
        else if (!lastUploadError.isEmpty()) {
            long pend = store.pointCount() + store.trackCount();
            if (pend > 0) text += " · mất mạng, lưu tạm " + pend + " điểm";
        }
        // Skipping unchanged text avoids re-posting the notification every 5 s.
        if (text.equals(lastNotifText)) return; // không cập nhật thông báo nếu nội dung không thay đổi
        lastNotifText = text;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
        } catch (Exception ignored) {}
    }

    /**
     * High-priority alert with vibration; notify with the same id replaces any earlier alert of
     * that type.
     */
    private void showAlert(int id, String title, String text) {
        try {
            Notification n = new NotificationCompat.Builder(this, CH_ALERT)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVibrate(new long[]{0, 500, 200, 500, 200, 500})
                    .setAutoCancel(true)
                    .setContentIntent(openAppIntent())
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Failures are ignored, so a missing alert never stops the tick.
            if (nm != null) nm.notify(id, n);
        } catch (Exception ignored) {}
    }

    /**
     * Removes one alert by id and ignores failures.
     */
    private void cancelAlert(int id) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(id);
        } catch (Exception ignored) {}
    }

    /**
     * Channels exist only from API 26; creating a channel that already exists leaves the user's
     * settings for it unchanged.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel track = new NotificationChannel(CH_TRACK, "Ca trực bảo vệ",
                NotificationManager.IMPORTANCE_LOW);
        track.setDescription("Hiện khi đang ghi nhận vị trí ca trực");
        track.setShowBadge(false);
        nm.createNotificationChannel(track);
        NotificationChannel alert = new NotificationChannel(CH_ALERT, "Cảnh báo ca trực",
                NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("GPS bị tắt, pin yếu, cần đăng nhập lại");
        alert.enableVibration(true);
        alert.setVibrationPattern(new long[]{0, 500, 200, 500});
        nm.createNotificationChannel(alert);
    }

    /**
     * Builds a fresh object and assigns it in one step, so snapshot() never returns a half-filled
     * object.
     */
    private void publishSnapshot(long now) {
        JSONObject s = new JSONObject();
        try {
            s.put("running", true);
            s.put("shiftActive", cfg.shiftActive());
            s.put("shiftStartedAt", cfg.shiftStartedAt());
            s.put("shiftDistanceM", Math.round(cfg.shiftDistance()));
            s.put("engine", engine);
            s.put("moving", moving);
            s.put("gpsEnabled", gpsEnabled);
            s.put("permissionOk", permOk);
            s.put("authOk", authOk);
            s.put("battery", battery);
            s.put("charging", charging);
            s.put("pendingPoints", store.pointCount() + store.trackCount());
            s.put("pendingEvents", store.eventCount());
            s.put("lastUploadOkAt", lastUploadOkAt);
            s.put("lastUploadError", lastUploadError);
            s.put("appVersion", appVersion);
            if (lastFix != null) {
                s.put("lastFixAt", lastFixAt);
                s.put("latitude", lastFix.getLatitude());
                s.put("longitude", lastFix.getLongitude());
                s.put("accuracy", lastFix.getAccuracy());
            }
        } catch (Exception ignored) {}
        // Assigned even if filling failed partway, so the snapshot can lack some fields.
        snapshot = s;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Tiện ích
    // ═════════════════════════════════════════════════════════════════════════

    private void acquireWakeLock() {
        // Creates the lock once and renews it on each call; without a PowerManager no lock is
        // held.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        if (wakeLock == null) {
            // Non-reference-counted, so one release in onDestroy frees it however many times it
            // was acquired.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuantriPHR:guardShift");
            wakeLock.setReferenceCounted(false);
        }
        // Each acquire sets a 26-hour timeout counted from that call, and tick re-acquires only
        // when the lock is not held.
        wakeLock.acquire(26L * 60 * 60 * 1000L); // trần an toàn 26 giờ rồi tự nhả
    }

    /**
     * Only fine location counts; coarse permission alone leaves permOk false.
     */
    private boolean hasFine() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any Throwable, including a missing Play services library, counts as unavailable, which sends
     * startEngine to LocationManager.
     */
    private boolean playServicesOk() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Độ tươi fix — dùng elapsedRealtimeNanos (miễn nhiễm việc sửa giờ máy). */
    private static long fixAgeMs(Location loc, long now) {
        // Example: a fix stamped 2 000 000 000 ns of elapsed realtime ago has an age of 2 000 ms;
        // the elapsed clock keeps counting through sleep and ignores wall-clock changes.
        if (loc.getElapsedRealtimeNanos() > 0) {
            return (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        }
        // Without an elapsed timestamp the age falls back to wall-clock time, which a clock change
        // can make negative.
        return now - loc.getTime();
    }

    /**
     * Uses isMock from API 31 and isFromMockProvider below it.
     */
    private static boolean isMock(Location loc) {
        if (Build.VERSION.SDK_INT >= 31) {
            return loc.isMock();
        }
        return loc.isFromMockProvider();
    }

    /**
     * Returns an empty string when the package info cannot be read.
     */
    private String readAppVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** "2 giờ 15 phút" / "40 phút" — độ dài quãng gián đoạn cho người đọc */
    static String fmtDuration(long millis) {
        // Example: 8 100 000 ms is 135 min, giving "2 giờ 15 phút"; anything under a minute,
        // including 0, shows "1 phút".
        long min = Math.max(1, millis / 60_000L);
        if (min < 60) return min + " phút";
        return (min / 60) + " giờ " + (min % 60) + " phút";
    }

    /** Ảnh chụp trạng thái gần nhất của service. */
    static JSONObject snapshot() { return snapshot; }

    /**
     * Returns null, so the service cannot be bound and is used only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
