/*
 * Keeps a local SQLite buffer of location points, compact track fixes and events for the
 * background service, shared through one process-wide instance whose methods are all synchronized
 * on it. Writers append a row and trim each location table to its cap by dropping the lowest ids.
 * Readers return the oldest rows first, and passing the last returned id to the matching
 * deleteXUpTo removes exactly that batch plus anything older. Ids come from AUTOINCREMENT and only
 * grow, so id order equals insertion order even after deletes or clearAll.
 */
package com.calridor.quantridoanhnghiep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite nhỏ cho dịch vụ nền:
 * - pts: điểm vị trí kèm hướng, cờ di chuyển và cờ vị trí giả.
 * - trk: fix vị trí rút gọn (ts, toạ độ, độ chính xác, tốc độ).
 * - evs: sự kiện (loại + nội dung).
 * pts giới hạn 30k dòng, trk 200k dòng; vượt ngưỡng thì xoá bản ghi cũ nhất.
 */
final class GuardStore extends SQLiteOpenHelper {
    /**
     * Row caps checked after every insert into pts and trk; the evs table has no cap.
     */
    private static final int MAX_POINTS = 30000;
    private static final int MAX_TRACK = 200000;
    private static GuardStore instance;

    /**
     * Stores the application context, so the singleton never holds on to an Activity; only the
     * first caller's context is used and later arguments are ignored.
     */
    static synchronized GuardStore get(Context c) {
        if (instance == null) instance = new GuardStore(c.getApplicationContext());
        return instance;
    }

    private GuardStore(Context c) {
        // Schema version 2; opening a version 1 file runs onUpgrade, which adds only the trk
        // table.
        super(c, "guard_track.db", null, 2);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // A fresh install builds all three tables at once, with trk created through the same
        // helper onUpgrade uses so both paths end with the same schema.
        db.execSQL("CREATE TABLE pts (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " lat REAL NOT NULL, lng REAL NOT NULL, acc REAL, spd REAL, brg REAL,"
                + " mv INTEGER, mock INTEGER)");
        db.execSQL("CREATE TABLE evs (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " type TEXT NOT NULL, msg TEXT)");
        createTrk(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only the step from 1 to 2 exists; IF NOT EXISTS in createTrk keeps this from failing
        // when trk is already present.
        if (oldV < 2) createTrk(db);
    }

    private static void createTrk(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS trk (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ts INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL,"
                + " acc REAL, spd REAL)");
    }

    /** Một điểm vị trí đã lưu. */
    static final class Pt {
        /**
         * Pt also carries trk rows; for those, brg stays 0 and moving and mock stay false because
         * tracks never reads them.
         */
        long id; long ts; double lat; double lng; float acc; float spd; float brg;
        boolean moving; boolean mock;
    }

    /** Một sự kiện đã lưu. */
    static final class Ev {
        long id; long ts; String type; String msg;
    }

    synchronized void addPoint(Location loc, long ts, boolean moving, boolean mock) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("lat", loc.getLatitude());
        cv.put("lng", loc.getLongitude());
        // -1 marks a value the Location does not have, so readers see -1 rather than 0 for missing
        // accuracy, speed or bearing.
        cv.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : -1f);
        cv.put("spd", loc.hasSpeed() ? loc.getSpeed() : -1f);
        cv.put("brg", loc.hasBearing() ? loc.getBearing() : -1f);
        cv.put("mv", moving ? 1 : 0);
        cv.put("mock", mock ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("pts", null, cv);
        // Xoá bản ghi cũ nhất khi vượt ngưỡng.
        long n = DatabaseUtils.queryNumEntries(db, "pts");
        if (n > MAX_POINTS) {
            db.execSQL("DELETE FROM pts WHERE id IN (SELECT id FROM pts ORDER BY id"
                    + " LIMIT " + (n - MAX_POINTS) + ")");
        }
    }

    /** Ghi một fix vào bảng trk. */
    synchronized void addTrack(Location loc, long ts) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("lat", loc.getLatitude());
        cv.put("lng", loc.getLongitude());
        cv.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : -1f);
        cv.put("spd", loc.hasSpeed() ? loc.getSpeed() : -1f);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("trk", null, cv);
        // Same trimming as addPoint with the larger cap: at 200001 rows the single oldest fix is
        // dropped.
        long n = DatabaseUtils.queryNumEntries(db, "trk");
        if (n > MAX_TRACK) {
            db.execSQL("DELETE FROM trk WHERE id IN (SELECT id FROM trk ORDER BY id"
                    + " LIMIT " + (n - MAX_TRACK) + ")");
        }
    }

    /** Lấy tối đa limit fix cũ nhất trong trk, cũ trước. */
    synchronized List<Pt> tracks(int limit) {
        List<Pt> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Oldest first by id; a limit of 0 returns an empty list, and a negative limit means no
        // upper bound in SQLite.
        try (Cursor c = db.rawQuery("SELECT id, ts, lat, lng, acc, spd FROM trk ORDER BY id"
                + " LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Pt p = new Pt();
                p.id = c.getLong(0); p.ts = c.getLong(1); p.lat = c.getDouble(2);
                p.lng = c.getDouble(3); p.acc = c.getFloat(4); p.spd = c.getFloat(5);
                out.add(p);
            }
        }
        return out;
    }

    synchronized void deleteTracksUpTo(long id) {
        // Removes every row with id at or below the given one, so passing the last id from tracks
        // drops that batch while fixes inserted since, which have higher ids, stay.
        getWritableDatabase().delete("trk", "id <= ?", new String[]{String.valueOf(id)});
    }

    /** Số fix trk đang lưu. */
    synchronized long trackCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "trk");
    }

    synchronized void addEvent(long ts, String type, String msg) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts); cv.put("type", type); cv.put("msg", msg);
        // Events are inserted without trimming, so evs grows until deleteEventsUpTo or clearAll
        // removes rows.
        getWritableDatabase().insert("evs", null, cv);
    }

    /** Lấy tối đa limit điểm cũ nhất trong pts. */
    synchronized List<Pt> points(int limit) {
        List<Pt> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id, ts, lat, lng, acc, spd, brg, mv, mock FROM pts"
                + " ORDER BY id LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Pt p = new Pt();
                p.id = c.getLong(0); p.ts = c.getLong(1); p.lat = c.getDouble(2);
                p.lng = c.getDouble(3); p.acc = c.getFloat(4); p.spd = c.getFloat(5);
                // Flags were stored as 1 or 0 by addPoint, so comparing with 1 restores the
                // booleans.
                p.brg = c.getFloat(6); p.moving = c.getInt(7) == 1; p.mock = c.getInt(8) == 1;
                out.add(p);
            }
        }
        return out;
    }

    synchronized List<Ev> events(int limit) {
        List<Ev> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id, ts, type, msg FROM evs ORDER BY id"
                + " LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Ev e = new Ev();
                e.id = c.getLong(0); e.ts = c.getLong(1);
                e.type = c.getString(2); e.msg = c.getString(3);
                out.add(e);
            }
        }
        return out;
    }

    synchronized void deletePointsUpTo(long id) {
        getWritableDatabase().delete("pts", "id <= ?", new String[]{String.valueOf(id)});
    }

    synchronized void deleteEventsUpTo(long id) {
        getWritableDatabase().delete("evs", "id <= ?", new String[]{String.valueOf(id)});
    }

    /** Xoá sạch cả ba bảng. */
    synchronized void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes rows but does not reset the AUTOINCREMENT counters, so ids keep rising after a
        // clear.
        db.delete("pts", null, null);
        db.delete("evs", null, null);
        db.delete("trk", null, null);
    }

    synchronized long pointCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "pts");
    }

    synchronized long eventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "evs");
    }
}
