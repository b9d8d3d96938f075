/*
 * Drives ParkService under Robolectric. It covers turning the parking watch on and off from the
 * page bridge, restarting the watch when the launcher opens or the device boots, and guessing a
 * park from a ride, a stop and a walk built from simulated fixes and step events. started() takes
 * the service start the app queued and runs it as Android would, so each use checks both that a
 * start was requested and what the running service then does. Positions are laid out in metres
 * from a base point and converted to degrees with M.
 */
package net.telladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ParkServiceTest {
    /**
     * For example, 200 m north is 200 * M, about 0.0017966 degrees. East offsets below are also
     * divided by cos(latitude).
     */
    private static final double M = 1 / 111_320.0;   // degrees of latitude in a metre

    private static ServiceController<ParkService> started() {
        // getNextStartedService takes the next queued start and removes it, so each call to
        // started() expects one more start request.
        Intent it = shadowOf(Screen.app()).getNextStartedService();
        assertEquals(ParkService.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildService(ParkService.class, it).create().startCommand(0, 1);
    }

    @Test
    public void watchingShowsTheParkAndRestartsOnResumeAndBoot() {
        Screen.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.Bridge page = Screen.bridge(Screen.launcher());
        // With only fine location granted, turning the watch on still queues the service, while
        // both the call and the state report "needs-background".
        page.parkHere("13.7563", "100.5018", "8", "told", "car");
        assertEquals("needs-background", page.parkWatch("1"));
        assertEquals("needs-background", page.parkWatchState());
        ServiceController<ParkService> svc = started();
        Notification on = shadowOf(svc.get()).getLastForegroundNotification();
        String title = on.extras.getString(Notification.EXTRA_TITLE);
        // The title carries the park's time formatted by ParkStore.clock and an elapsed time of "0
        // min", since the car was parked a moment ago.
        assertTrue(title, title.contains("Car parked " + ParkStore.clock(ParkStore.current(Screen.app()).t)));
        assertTrue(title, title.endsWith(" 0 min"));
        assertTrue(on.actions[0].title.toString().contains("Walk me back"));

        // Turning the watch off makes the service stop itself once queued work has run.
        assertEquals("off", page.parkWatch("0"));
        Screen.idle();
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        svc.destroy();

        // With the watching flag set directly, both opening the launcher and the boot broadcast
        // must each queue a fresh service start.
        ParkStore.setWatching(Screen.app(), true);
        Screen.launcher();
        started().destroy();
        Screen.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        started().destroy();
    }

    @Test
    public void rideStopAndWalkAwayMakeAGuessedParkThatRidingOffLeaves() throws Exception {
        Screen.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = Screen.app().getSystemService(SensorManager.class);
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(step);
        // Advancing the clock 30 minutes keeps t0, six minutes back, above zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        Screen.bridge(Screen.launcher()).parkWatch("1");
        ServiceController<ParkService> svc = started();
        LocationManager lm = Screen.app().getSystemService(LocationManager.class);
        long t0 = SystemClock.elapsedRealtimeNanos() - 360_000_000_000L;   // six minutes ago

        // The rows describe four fixes at 10 m/s, 40 m apart every 4 s, going north. A stop
        // follows at 200 m at 20 s, then walking east at 1.3 m/s at 110 s and 130 s. Riding north
        // again starts at 200 s.
        double[][] fixes = {   // seconds after t0, metres north, metres east, speed
            { 0, 0, 0, 10 }, { 4, 40, 0, 10 }, { 8, 80, 0, 10 }, { 12, 120, 0, 10 },
            { 20, 200, 0, 0.3 }, { 110, 200, 30, 1.3 }, { 130, 200, 60, 1.3 },
            { 200, 200, 60, 10 }, { 204, 240, 60, 10 }, { 208, 280, 60, 10 } };
        for (double[] f : fixes) {
            if (f[0] == 110) {
                // Just before the 110 s fix, twelve step events arrive, every 2 s from 80 s to 102
                // s.
                for (int s = 80; s <= 102; s += 2) {
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step)
                            .setValues(new float[]{ 1 }).setTimestamp(t0 + s * 1_000_000_000L).build());
                }
                // By then a guessed park stands at the stop, 200 m north, and its notification
                // offers "Not mine" and "Photo" actions.
                Park guess = ParkStore.current(Screen.app());
                assertEquals(Park.GUESSED, guess.how);
                assertEquals(13.7 + 200 * M, guess.lat, 1e-6);
                Notification n = shadowOf(Screen.app().getSystemService(NotificationManager.class))
                        .getNotification(ParkNotes.GUESS);
                assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Parked here"));
                assertTrue(n.actions[0].title.toString().contains("Not mine"));
                assertTrue(n.actions[1].title.toString().contains("Photo"));
            }
            // Just before the ride off, the park's trail holds exactly three points.
            if (f[0] == 200) assertEquals(3, ParkStore.current(Screen.app()).trail.size());
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(13.7 + f[1] * M);
            // A degree of longitude shrinks with cos(latitude), so east metres are widened by 1 /
            // cos(13.7°).
            l.setLongitude(100.5 + f[2] * M / Math.cos(Math.toRadians(13.7)));
            l.setAccuracy(5);
            l.setSpeed((float) f[3]);
            // Fix times are set on the elapsed-realtime clock, in nanoseconds from t0.
            l.setElapsedRealtimeNanos(t0 + (long) f[0] * 1_000_000_000L);
            shadowOf(lm).simulateLocation(l);
            Screen.idle();
        }
        // Riding off clears the current park, and the newest history entry is marked left at the
        // stop's latitude.
        assertNull(ParkStore.current(Screen.app()));
        JSONObject left = new JSONArray(ParkStore.historyJson(Screen.app())).getJSONObject(0);
        assertEquals(1, left.getInt("left"));
        assertEquals(13.7 + 200 * M, left.getDouble("lat"), 1e-6);
        svc.destroy();
    }
}
