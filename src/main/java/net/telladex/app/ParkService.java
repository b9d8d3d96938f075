/*
 * Runs as a foreground location service that turns sensor and position events into ParkDetector
 * calls, and turns the detector's callbacks into store writes and notification updates. The static
 * stop and syncIfRunning, the motion trigger and the ticks all run their work through one
 * main-looper handler. Every sensor or fix event calls the detector and then applyMode, which
 * picks either GPS with a ten-second tick or the armed motion trigger. onStartCommand must run
 * first: started gates every feed, and shutdown or onDestroy undo it. knownT ties the stored
 * current park to what the detector was told.
 */
package net.telladex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The parking watcher: a foreground service that owns the sensors and feeds {@link ParkDetector}.
 *
 * <p>GPS runs only while the detector needs fixes: probing, riding, maybe parked, or while a trail
 * is still being followed after parking. Otherwise GPS is off and the one-shot
 * {@code TYPE_SIGNIFICANT_MOTION} trigger is armed to report returning movement, while
 * {@code TYPE_STEP_DETECTOR} events are passed on as they come. Without a significant-motion sensor
 * the service falls back to passive and slow network fixes.
 */
public class ParkService extends Service implements ParkDetector.Listener {

    /**
     * Shared by startForeground and refreshOngoing, so each rebuilt note replaces the same
     * notification.
     */
    private static final int NOTE_ID = ParkNotes.ONGOING;

    /** The live service, so {@link #stop()} and {@link #syncIfRunning()} can reach it. */
    private static volatile ParkService instance;

    /**
     * Main-looper handler; location updates are also requested on the main looper, so detector
     * calls from fixes, ticks and posted work share one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built with this service as its listener, so its callbacks arrive in onState, onParked,
     * onTrailPoint and onLeft below.
     */
    private final ParkDetector detector = new ParkDetector(this);

    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * Null when the device lacks significant-motion hardware; that switches the service to the
     * passive and network fallback feed.
     */
    private Sensor motionSensor;
    /**
     * Null without a step detector, in which case no step listener is registered.
     */
    private Sensor stepSensor;

    /**
     * Set on the first full onStartCommand; applyMode, the minute runnable, the trigger work and
     * the fix feed do nothing while it is false.
     */
    private boolean started;
    private boolean sigArmed;      // requestTriggerSensor is single-shot until it fires
    private boolean gpsOn;
    /**
     * Interval in ms of the live GPS request, compared in startGps to skip an identical
     * re-request.
     */
    private long gpsEvery;
    /**
     * Set once the fallback feed is registered, so startFallback never registers it twice.
     */
    private boolean coarseOn;
    private long cooldownUntil;    // SystemClock.uptimeMillis() before which the trigger stays disarmed
    /**
     * Keeps at most one tick queued; cleared when the tick runs or when GPS is no longer wanted.
     */
    private boolean tickPending;
    /**
     * Zero stands for no current park; sync compares it with the stored park's t to decide whether
     * the detector needs a fresh start.
     */
    private long knownT;           // which current park we last told the detector about

    /** How long motion detection stays off after a probe ends without riding. */
    private static final long COOLDOWN_MS = 3 * 60_000L;

    /**
     * Start watching if the preference says so and permission allows. Safe to call from any surface
     * entry point, and a no-op when called twice.
     */
    static void ensure(Context context) {
        // Watching off or fine location missing leaves the service unstarted; onStartCommand
        // checks both again because either can change before it runs.
        if (!ParkStore.watching(context)) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // A refused foreground-service start is ignored.
        try {
            // A service started this way must call startForeground promptly, which onStartCommand
            // does before anything else.
            context.startForegroundService(new Intent(context, ParkService.class));
        } catch (Exception ignore) { }
    }

    /** Stop watching and take the feeds down with us. */
    static void stop() {
        ParkService running = instance;
        // Posted rather than called, so teardown runs on the handler thread with the feeds; a null
        // instance means nothing is running.
        if (running != null) running.handler.post(running::shutdown);
    }

    /** Rebuild the ongoing note and feed state from the store — for after an edit made elsewhere. */
    static void syncIfRunning() {
        ParkService running = instance;
        if (running != null) running.handler.post(running::sync);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points here, so an older instance's teardown
        // cannot wipe a newer one.
        instance = this;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null for absent hardware, and both sensors are null-checked
        // before use.
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 a runtime receiver can be marked not exported; system screen broadcasts
        // still reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, screen, RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, screen);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Park current;
        try {
            current = ParkStore.current(this);
            long now = System.currentTimeMillis();
            // Runs on every start command, even repeats, so the note is rebuilt each time; from
            // API 29 the location type must be named for location access in the foreground.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE_ID, ParkNotes.ongoing(this, current, now),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTE_ID, ParkNotes.ongoing(this, current, now));
            }
        } catch (RuntimeException e) {
            // The system refused to run us in the foreground: give up for now.
            stopSelf();
            // Any RuntimeException here, including one from reading the store, ends this start
            // without a restart.
            return START_NOT_STICKY;
        }

        // Checked only after startForeground, so the foreground promise is kept even when the
        // service shuts down at once.
        if (!ParkStore.watching(this)
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            shutdown();
            return START_NOT_STICKY;
        }

        // Repeated start commands from sticky restarts or further ensure calls reach here with
        // started true and register nothing again.
        if (!started) {
            // Set before sync so that the applyMode call inside sync is not skipped.
            started = true;
            sync();
            if (stepSensor != null) {
                sensorManager.registerListener(stepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // The fallback feed is started only here and removed only in shutdown or onDestroy.
            if (motionSensor == null) startFallback();
            applyMode();
            // Starts the once-a-minute note refresh, which reposts itself while started.
            handler.postDelayed(minute, 60_000L);
        }
        return START_STICKY;
    }

    /** Tear the whole thing down: feeds off, sensors off, foreground note gone, service stopped. */
    private void shutdown() {
        started = false;
        // Drops tick, rearm, minute and any posted trigger work, so nothing re-arms or refreshes
        // after teardown.
        handler.removeCallbacksAndMessages(null);
        try {
            if (stepSensor != null) sensorManager.unregisterListener(stepListener);
        } catch (Exception ignore) { }
        disarm();
        try {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(fallbackListener);
        } catch (Exception ignore) { }
        gpsOn = false;
        coarseOn = false;
        // Removes the ongoing note as well as the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats shutdown's teardown for when the system destroys the service directly; each
        // removal is wrapped so a missing registration cannot throw out of onDestroy.
        started = false;
        handler.removeCallbacksAndMessages(null);
        try {
            sensorManager.unregisterListener(stepListener);
        } catch (Exception ignore) { }
        disarm();
        try {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(fallbackListener);
        } catch (Exception ignore) { }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignore) { }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Align the detector's notion of the current park with what the store says. */
    private void sync() {
        Park current = ParkStore.current(this);
        long now = System.currentTimeMillis();
        long t = current == null ? 0L : current.t;
        // A different t means the stored park was replaced, added or removed since the detector
        // last heard; the same t only refreshes its position.
        if (t != knownT) {
            knownT = t;
            // The detector's old park is cleared first, so a new park, or none, starts from a
            // clean state.
            detector.clearCurrentPark(now);
            if (current != null) {
                // A park the user reported under 60 s ago goes to parkedByUser; for example one
                // told 40 s ago qualifies, while one told 2 min ago is only set as the current
                // spot.
                if (Park.TOLD.equals(current.how) && now - current.t < 60_000L) {
                    detector.parkedByUser(current.lat, current.lng, current.t);
                } else {
                    detector.setCurrentPark(current.lat, current.lng);
                    // Within 15 minutes of parking, and only if the detector isn't already
                    // following a trail, the stored trail is resumed from its last point with its
                    // total length summed leg by leg, so three points give two legs.
                    if (now - current.t < ParkDetector.TRAIL_MS && !detector.trailActive()
                            && current.trail.size() > 0) {
                        double[] last = current.trail.get(current.trail.size() - 1);
                        double meters = 0;
                        for (int i = 1; i < current.trail.size(); i++) {
                            meters += ParkDetector.dist(current.trail.get(i - 1)[0], current.trail.get(i - 1)[1],
                                    current.trail.get(i)[0], current.trail.get(i)[1]);
                        }
                        detector.resumeTrail(current.t, last[0], last[1], meters, now);
                    }
                }
            }
        } else if (current != null) {
            // Same park as before: only its position is pushed again, in case it was edited
            // elsewhere.
            detector.setCurrentPark(current.lat, current.lng);
        }
        applyMode();
        refreshOngoing();
    }

    /**
     * Always rebuilds the note from the store rather than from detector state, so edits made
     * through ParkStore show on the next refresh.
     */
    private void refreshOngoing() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTE_ID, ParkNotes.ongoing(this, ParkStore.current(this), System.currentTimeMillis()));
    }

    @Override
    public void onState(ParkDetector.State from, ParkDetector.State to, long now) {
        // A probe that ended without riding starts a cooldown before the motion trigger is re-armed.
        if (from == ParkDetector.State.PROBE && to != ParkDetector.State.RIDING) {
            // Uses uptime, the same clock as the handler's postDelayed, so wall-clock changes
            // cannot shorten or stretch the quiet period that applyMode honours.
            cooldownUntil = SystemClock.uptimeMillis() + COOLDOWN_MS;
        }
    }

    @Override
    public void onParked(double lat, double lng, double spread, long since) {
        // The guess becomes the stored current park, and knownT moves to its time so the next sync
        // sees no change and trail points are filed under it.
        Park parked = ParkStore.guess(this, lat, lng, spread, since);
        knownT = since;
        ParkNotes.guess(this, parked);
        refreshOngoing();
    }

    @Override
    public void onTrailPoint(double lat, double lng, long at) {
        // Points are written against knownT; the store saves only if addTrail reports a change.
        ParkStore.trail(this, knownT, lat, lng, at);
    }

    @Override
    public void onTrailEnd(long lastMoved) { }

    @Override
    public void onLeft(long departedAt) {
        ParkStore.leave(this, departedAt);
        // Zero is the value sync uses for no current park.
        knownT = 0;
        ParkNotes.cancelGuess(this);
        refreshOngoing();
    }

    // --- Sensor and fix feeds ---

    /** Whether the current state needs position fixes at all. */
    private boolean wantGps() {
        ParkDetector.State state = detector.state();
        return state == ParkDetector.State.PROBE
                || state == ParkDetector.State.RIDING
                || state == ParkDetector.State.MAYBE_PARKED
                || (state == ParkDetector.State.PARKED && detector.trailActive());
    }

    private void applyMode() {
        if (!started) return;
        if (wantGps()) {
            // The trigger is off while GPS runs; the else branch re-arms it once GPS is no longer
            // wanted.
            disarm();
            // Faster fixes while riding or maybe parked than while probing or following a trail.
            long every = detector.state() == ParkDetector.State.RIDING
                    || detector.state() == ParkDetector.State.MAYBE_PARKED ? 4000 : 5000;
            startGps(every);
            // Wall-clock heartbeat so the detector is ticked even if no fix ever arrives.
            if (!tickPending) {
                tickPending = true;
                handler.postDelayed(tick, 10_000L);
            }
        } else {
            stopGps();
            handler.removeCallbacks(tick);
            tickPending = false;
            if (motionSensor != null) {
                // Resume watching immediately unless a recent probe asked for quiet.
                long quiet = cooldownUntil - SystemClock.uptimeMillis();
                // Any earlier rearm is removed so that only one delayed re-arm is ever pending.
                handler.removeCallbacks(rearm);
                if (quiet <= 0) arm();
                else handler.postDelayed(rearm, quiet);
            }
        }
    }

    private void arm() {
        if (motionSensor == null || sigArmed) return;
        // A failed request returns false and leaves sigArmed false, so the next applyMode tries
        // again.
        sigArmed = sensorManager.requestTriggerSensor(motion, motionSensor);
    }

    private void disarm() {
        if (motionSensor != null && sigArmed) {
            try {
                sensorManager.cancelTriggerSensor(motion, motionSensor);
            } catch (Exception ignore) { }
        }
        // Cleared even without hardware or when the cancel throws, so arm can always request anew.
        sigArmed = false;
    }

    private void startGps(long every) {
        // GPS already running at this interval: the request is left alone.
        if (gpsOn && gpsEvery == every) return;
        try {
            // The old request is dropped before re-requesting, so an interval change replaces the
            // request instead of adding a second one.
            locationManager.removeUpdates(gpsListener);
            gpsOn = false;
            // With GPS disabled, gpsOn stays false while gpsEvery is still recorded; the false
            // flag makes the next call try again.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        every, 0f, gpsListener, Looper.getMainLooper());
                gpsOn = true;
            }
            gpsEvery = every;
        } catch (SecurityException | IllegalArgumentException e) {
            // A refused permission or a missing provider leaves GPS marked off, and the next
            // applyMode retries.
            gpsOn = false;
        }
    }

    private void stopGps() {
        // Nothing to remove when GPS was never started.
        if (!gpsOn) return;
        try {
            locationManager.removeUpdates(gpsListener);
        } catch (Exception ignore) { }
        gpsOn = false;
    }

    /** No motion hardware: take passive fixes and network fixes on a slow beat instead. */
    private void startFallback() {
        if (coarseOn) return;
        try {
            // The passive provider only passes on fixes that other requests produce; the network
            // provider adds its own fixes, at most every two minutes, when it is enabled.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    0, 0f, fallbackListener, Looper.getMainLooper());
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        2 * 60_000L, 0f, fallbackListener, Looper.getMainLooper());
            }
            // Set even when only the passive request succeeded; a throw leaves it false so a later
            // call could retry.
            coarseOn = true;
        } catch (SecurityException | IllegalArgumentException ignore) { }
    }

    /**
     * Queued by applyMode to end a cooldown; it re-runs the mode decision rather than arming
     * blindly.
     */
    private final Runnable rearm = () -> applyMode();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared before applyMode, so while GPS is still wanted applyMode queues the next
            // tick ten seconds on.
            tickPending = false;
            detector.tick(System.currentTimeMillis());
            applyMode();
        }
    };

    private final Runnable minute = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once started is false, since only reposting keeps it alive.
            if (!started) return;
            refreshOngoing();
            handler.postDelayed(this, 60_000L);
        }
    };

    private final TriggerEventListener motion = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // The trigger cancels itself after firing, so the flag is cleared right away and arm
            // can request it again.
            sigArmed = false; // one-shot: must be re-requested from handling context
            handler.post(() -> {
                // The service may have shut down between the trigger firing and this posted work
                // running.
                if (!started) return;
                detector.onMotion(System.currentTimeMillis());
                applyMode();
            });
        }
    };

    private final SensorEventListener stepListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            // Step timestamps count elapsed-realtime nanoseconds; their age in ms is taken off
            // wall time, so a step 2 s old gives at = now − 2000.
            long at = now - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000L;
            // A time in the future or more than 10 minutes old is replaced by now.
            if (at > now || at < now - 600_000L) at = now;
            detector.onStep(at);
            applyMode();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /**
     * Both listeners are the same Feed class; the fix's provider decides its route, not which
     * listener received it.
     */
    private final LocationListener gpsListener = new Feed();
    private final LocationListener fallbackListener = new Feed();

    /** One shared fix feed; network and fused fixes go to the detector as coarse fixes. */
    private final class Feed implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (!started) return;
            long now = System.currentTimeMillis();
            // Same age conversion as for steps; only a future time is clamped.
            long at = now - (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
            if (at > now) at = now;
            String provider = location.getProvider();
            // A fix without accuracy is passed on as 999 m.
            double reported = location.hasAccuracy() ? location.getAccuracy() : 999;
            // Network and fused fixes, including those that arrive through the passive listener,
            // go in as coarse fixes; GPS and other providers go to onFix, with NaN speed when the
            // fix reports none.
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || LocationManager.FUSED_PROVIDER.equals(provider)) {
                detector.onCoarseFix(location.getLatitude(), location.getLongitude(), reported, at);
            } else {
                double speed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
                detector.onFix(location.getLatitude(), location.getLongitude(), reported, speed, at);
            }
            // Each fix may change the detector state, so the GPS or trigger mode is re-chosen at
            // once.
            applyMode();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up is the cheap moment to refresh the ongoing note.
            if (started) refreshOngoing();
        }
    };
}
