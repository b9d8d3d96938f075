/*
 * Keeps the parking book, one current park plus a history list, as a single JSON string under one
 * key in private preferences, beside the watch flag. Every writer loads the whole book, changes it
 * through ParkBook and saves it back, all under the class lock, so two writers cannot overwrite
 * each other's changes. Reads parse the full string each time, so nothing is cached between calls.
 * json and park convert one Park to and from its stored shape.
 */
package net.telladex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parking book and the watch flag, kept as JSON in app-private shared preferences, and the
 * small commands that read and change them.
 */
final class ParkStore {

    private static final String PREFS = "park";
    private static final String BOOK = "book";
    private static final String WATCH = "watch";

    private ParkStore() { }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean watching(Context context) {
        return prefs(context).getBoolean(WATCH, false);
    }

    static void setWatching(Context context, boolean on) {
        // apply updates the in-memory copy at once and disk later, so a following watching call in
        // this process already sees the new value.
        prefs(context).edit().putBoolean(WATCH, on).apply();
    }

    // --- Writers ---

    static synchronized Park guess(Context context, double lat, double lng, double spread, long since) {
        // Stored as guessed with vehicle bike; whatever book.add returns is handed back.
        ParkBook book = load(context);
        Park parked = book.add(new Park(lat, lng, spread, since, Park.GUESSED, Park.BIKE));
        save(context, book);
        return parked;
    }

    static synchronized Park told(Context context, double lat, double lng, double spread,
                                  String vehicle, String note) {
        ParkBook book = load(context);
        // The time is taken here, not passed in, and the note is clipped to 300 by ParkBook.clip.
        Park told = new Park(lat, lng, spread, System.currentTimeMillis(), Park.TOLD, vehicle);
        told.note = ParkBook.clip(note, 300);
        book.add(told);
        save(context, book);
        return told;
    }

    static synchronized boolean note(Context context, String text, String level) {
        ParkBook book = load(context);
        boolean changed = book.setNote(text, level);
        // Saves only on a real change, sparing a rewrite of the whole string.
        if (changed) save(context, book);
        return changed;
    }

    static synchronized Park leave(Context context, long now) {
        ParkBook book = load(context);
        Park ended = book.leave(now);
        if (ended != null) save(context, book);
        return ended;
    }

    static synchronized boolean notMine(Context context, long matchTime) {
        ParkBook book = load(context);
        boolean changed = book.notMine(matchTime);
        if (changed) save(context, book);
        return changed;
    }

    static synchronized void trail(Context context, long forT, double lat, double lng, long at) {
        ParkBook book = load(context);
        // addTrail reports whether anything changed; only then is the book rewritten.
        if (book.addTrail(forT, lat, lng, at)) save(context, book);
    }

    static synchronized Park current(Context context) {
        // Each read reparses the stored string, so the Park returned is a fresh object and
        // changing it does not touch the store.
        return load(context).current;
    }

    static synchronized String currentJson(Context context) {
        Park current = load(context).current;
        // Without a current park the result is a zero-length string rather than a JSON object.
        return current == null ? "" : json(current).toString();
    }

    static synchronized String historyJson(Context context) {
        JSONArray out = new JSONArray();
        for (Park park : load(context).history) out.put(json(park));
        return out.toString();
    }

    // --- JSON shapes ---

    static JSONObject json(Park p) {
        try {
            JSONObject o = new JSONObject();
            // Coordinates keep six decimals and accuracy whole meters; 10.7769123 is stored as
            // 10.776912.
            o.put("lat", round(p.lat, 6)).put("lng", round(p.lng, 6)).put("acc", Math.round(p.acc));
            o.put("t", p.t).put("how", p.how).put("vehicle", p.vehicle).put("note", p.note)
                    .put("level", p.level);
            JSONArray trail = new JSONArray();
            for (double[] point : p.trail) {
                // Each trail point becomes a [lat, lng, time] array, with the time cut to a long.
                trail.put(new JSONArray().put(round(point[0], 6)).put(round(point[1], 6))
                        .put((long) point[2]));
            }
            o.put("trail", trail).put("left", p.left);
            // leftT is written only when left is 1, and park reads a missing leftT back as 0.
            if (p.left == 1) o.put("leftT", p.leftT);
            return o;
        } catch (Exception e) {
            // JSONObject rejects NaN numbers, so for example a NaN coordinate turns the whole park
            // into an empty object instead of throwing.
            return new JSONObject();
        }
    }

    static Park park(JSONObject o) {
        Park p = new Park();
        // A missing lat or lng reads as NaN; the other fields fall back to the defaults given.
        p.lat = o.optDouble("lat");
        p.lng = o.optDouble("lng");
        p.acc = o.optDouble("acc", 0);
        p.t = o.optLong("t");
        p.how = o.optString("how", Park.GUESSED);
        p.vehicle = o.optString("vehicle", Park.BIKE);
        p.note = o.optString("note", "");
        p.level = o.optString("level", "");
        p.left = o.optInt("left", 0);
        p.leftT = o.optLong("leftT", 0);
        JSONArray trail = o.optJSONArray("trail");
        if (trail != null) {
            for (int i = 0; i < trail.length(); i++) {
                JSONArray point = trail.optJSONArray(i);
                // Points with fewer than three entries are skipped.
                if (point == null || point.length() < 3) continue;
                p.trail.add(new double[] {point.optDouble(0), point.optDouble(1), point.optLong(2)});
            }
        }
        return p;
    }

    private static double round(double value, int places) {
        double m = Math.pow(10, places);
        // Scales, rounds and scales back: 1.23456789 becomes 1234567.89, rounds to 1234568, and
        // gives 1.234568.
        return Math.round(value * m) / m;
    }

    // --- The stored book ---

    private static ParkBook load(Context context) {
        ParkBook book = new ParkBook();
        try {
            // A missing key parses as an empty object, which gives an empty book.
            JSONObject stored = new JSONObject(prefs(context).getString(BOOK, "{}"));
            JSONObject cur = stored.optJSONObject("cur");
            if (cur != null) book.current = park(cur);
            JSONArray hist = stored.optJSONArray("hist");
            if (hist != null) {
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject entry = hist.optJSONObject(i);
                    if (entry != null) book.history.add(park(entry));
                }
            }
        } catch (Exception ignore) { }
        return book;
    }

    private static void save(Context context, ParkBook book) {
        try {
            JSONObject stored = new JSONObject();
            if (book.current != null) stored.put("cur", json(book.current));
            JSONArray hist = new JSONArray();
            for (Park p : book.history) hist.put(json(p));
            stored.put("hist", hist);
            // The whole book is replaced in one string; apply writes it asynchronously.
            prefs(context).edit().putString(BOOK, stored.toString()).apply();
        } catch (Exception ignore) { }
    }

    /** A clock time for the compact card facts. */
    static String clock(long ms) {
        // Formats 24-hour time in the device's default time zone.
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
    }
}
