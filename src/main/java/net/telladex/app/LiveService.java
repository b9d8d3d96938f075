/*
 * Streams location fixes for one live share. onStartCommand takes id, tok and until from the
 * intent, or from preferences after an OS restart. It validates them, goes foreground, registers
 * the GPS and network listeners, and starts a 30 s heartbeat. onLocationChanged filters fixes into
 * last, and push throttles them and posts JSON on a single-thread executor. Results come back on
 * the main thread: expiry or a 410/403/404 calls end, which clears preferences and stops the
 * service. The notification's Stop action takes the same path after sending a stop message to the
 * server.
 */
package net.telladex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/** Foreground service: while a live-location share is active it streams location fixes to the live
 *  endpoint; a persistent notification shows on-going + the time it will finish, with a Stop action. */
public class LiveService extends Service implements LocationListener {
    static final String STOP = "net.telladex.app.STOP";
    private static final String CH = "live";
    private static final int NOTE = 1;
    private static final String API = "https://livemap.example/api/live/";
    /**
     * Sixteen characters from a–z and 2–7; any id that does not match is rejected before a request
     * is sent.
     */
    static final Pattern ID = Pattern.compile("[a-z2-7]{16}");

    /**
     * Location callbacks, the heartbeat and HTTP results all run on the main looper, so the
     * mutable fields are only touched there; executor tasks use only captured copies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts run one at a time in the order they were submitted, so a stop from tell queues behind
     * fixes already waiting.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private LocationManager lm;
    private String id, tok;
    /**
     * until is the expiry in epoch ms; okAt is the time of the last 200 response, with 0 meaning
     * none yet; sentAt is the time of the last send attempt.
     */
    private long until, okAt, sentAt;
    private boolean running;
    private Location last, sentLoc;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = prefs();
        if (intent != null && STOP.equals(intent.getAction())) {
            // A STOP can arrive in a fresh process whose fields are empty, so id and tok are
            // reloaded from preferences to let tell reach the server.
            if (id == null) { id = p.getString("id", null); tok = p.getString("tok", null); }
            end(true); return START_NOT_STICKY;
        }
        if (intent != null && intent.hasExtra("id")) {   // fresh start
            // Only a different id triggers a stop for the old share; a restart with the same id
            // keeps the share going.
            if (running && id != null && !id.equals(intent.getStringExtra("id"))) tell(); // close the previous share
            id = intent.getStringExtra("id"); tok = intent.getStringExtra("tok");
            // okAt is reset so the notification does not show the previous share's last-sent time.
            until = intent.getLongExtra("until", 0); okAt = 0;
            p.edit().putString("id", id).putString("tok", tok).putLong("until", until).putLong("ok", 0).apply();
        } else { // OS restart (START_STICKY) — recover persisted state
            id = p.getString("id", null); tok = p.getString("tok", null); until = p.getLong("until", 0);
        }
        // A missing, malformed or already expired share ends without contacting the server and
        // clears the stored state.
        if (id == null || tok == null || !ID.matcher(id).matches() || until <= System.currentTimeMillis()) {
            end(false); return START_NOT_STICKY;
        }
        channel();
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NOTE, note());
        // The running guard stops a second start from registering the listeners and heartbeat
        // twice; a new share reuses them.
        if (!running) {
            running = true;
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            listen(LocationManager.GPS_PROVIDER);
            listen(LocationManager.NETWORK_PROVIDER);
            handler.postDelayed(beat, 30000);
        }
        return START_STICKY;
    }

    private void listen(String provider) {
        try {
            // A provider that is disabled now is never registered later, since onProviderEnabled
            // does nothing.
            if (!lm.isProviderEnabled(provider)) return;
            lm.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
            Location k = lm.getLastKnownLocation(provider);
            // A cached fix is used only if it is under 2 minutes old, so there can be something to
            // send straight away.
            if (k != null && System.currentTimeMillis() - k.getTime() < 120000) onLocationChanged(k);
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    @Override public void onLocationChanged(Location loc) {
        // A fix is accepted if it is the first, more than 10 s newer, or no worse than 1.5× the
        // current accuracy; with last at 10 m, a 14 m fix is taken and a 16 m one is not, unless
        // it is over 10 s later.
        if (last == null || loc.getTime() - last.getTime() > 10000 || loc.getAccuracy() <= last.getAccuracy() * 1.5f) {
            last = loc; push(false);
        }
    }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    /**
     * The heartbeat ends the share at until even when no fixes arrive, and sends without the
     * movement gate.
     */
    private final Runnable beat = new Runnable() { public void run() {
        if (!running) return;
        if (System.currentTimeMillis() >= until) { end(false); return; }
        push(true); handler.postDelayed(this, 30000);
    }};

    /** Send the latest fix now (movement / heartbeat gated), HTTP off the main thread. */
    private void push(boolean heartbeat) {
        if (last == null || !running) return;
        long now = System.currentTimeMillis();
        if (now >= until) { end(false); return; }
        // Even heartbeats wait at least 4 s between sends.
        if (now - sentAt < 4000) return;
        // A movement send is skipped if the last send was under 15 s ago and the move is under 25
        // m; for example, 8 s and 10 m is skipped, while 8 s and 30 m is sent.
        if (!heartbeat && now - sentAt < 15000 && sentLoc != null && sentLoc.distanceTo(last) < 25) return;
        // sentAt is set before the result is known, so failed posts also count toward the
        // throttle.
        sentAt = now; sentLoc = new Location(last);
        // Locale.ROOT keeps '.' as the decimal mark; a missing accuracy is sent as 0.
        final String body = String.format(Locale.ROOT, "{\"tok\":\"%s\",\"lat\":%.6f,\"lng\":%.6f,\"acc\":%.0f}",
                tok, last.getLatitude(), last.getLongitude(), last.hasAccuracy() ? last.getAccuracy() : 0f);
        final String me = id;
        net.execute(() -> {
            int code = post(API + me, body);
            handler.post(() -> {
                if (!me.equals(id)) return; // a newer share barged in — drop this result
                // These codes mean the share is gone, so it ends without a stop message. Other
                // codes, including -1, leave the service running to retry on the next push.
                if (code == 410 || code == 403 || code == 404) { end(false); return; }
                if (code == 200) {
                    okAt = System.currentTimeMillis(); prefs().edit().putLong("ok", okAt).apply();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE, note());
                }
            });
        });
    }

    /**
     * Returns the HTTP status, or -1 for any exception, including the 15 s connect or read
     * timeouts.
     */
    static int post(String url, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            c.setRequestProperty("user-agent", "LiveMapApp/0.5 (Android)");
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            return c.getResponseCode();
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * tell must run before id is cleared, because it reads id and tok. Clearing preferences makes
     * a later sticky restart find no id and stop.
     */
    private void end(boolean notifyServer) {
        if (notifyServer) tell();
        running = false;
        handler.removeCallbacks(beat);
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignored) {}
        prefs().edit().clear().apply();
        id = null;
        stopForeground(NOTE); stopSelf();
    }

    private void tell() {
        if (id == null || tok == null) return;
        // The URL and body are built now, so later changes to id or tok do not affect the queued
        // request.
        final String me = id, body = "{\"tok\":\"" + tok + "\",\"stop\":1}", url = API + me;
        net.execute(() -> post(url, body));
    }

    private SharedPreferences prefs() { return getSharedPreferences(CH, MODE_PRIVATE); }

    private void channel() {
        NotificationChannel c = new NotificationChannel(CH, "ตำแหน่งสด · Live location", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    private Notification note() {
        // Times are formatted as HH:mm in the device's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
        String fin = f.format(new Date(until));
        String body = "ถึง " + fin + " · until " + fin + (okAt > 0
                ? " — ส่งล่าสุด " + f.format(new Date(okAt)) + " · last sent " + f.format(new Date(okAt)) : "");
        // This URL starts with Links.HOME, so Links.pageFor passes it through unchanged when
        // MainActivity handles it.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(Links.HOME + "live.html?l=" + id), this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent with the current id.
        PendingIntent view = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps this separate from the view intent; it delivers STOP to
        // onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, LiveService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CH)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("กำลังส่งตำแหน่งสด · Sharing live location")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(view)
                .addAction(new Notification.Action.Builder(null, "หยุดส่ง · Stop", stop).build())
                .build();
    }

    /**
     * Sends no stop and keeps preferences, so a sticky restart can resume the share. shutdown
     * still lets queued posts finish.
     */
    @Override public void onDestroy() {
        running = false; handler.removeCallbacks(beat);
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignored) {}
        net.shutdown();
        super.onDestroy();
    }
}
