/*
 * Tests the page bridge's parking calls and the guess notification's "Not mine" action against
 * ParkStore, the notification manager and the alarm manager under Robolectric. Each test acts
 * through the route the page or the system would use, then reads state back from ParkStore or from
 * the shadow managers. It covers saving and replacing a told park, notes and clearing, dropping a
 * guess, the one-permission-per-tap setup flow, and reminder alarms that survive a reboot.
 */
package net.telladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The page's parking calls (jobs 8, 12, 13) and the guess notification's "Not mine" (job 11). */
@RunWith(RobolectricTestRunner.class)
public class ParkTest {
    private final Context c = Screen.app();
    private final ShadowNotificationManager notes = shadowOf(c.getSystemService(NotificationManager.class));

    @Test
    public void parkMemoryKeepsToldParksNotesAndHistory() throws Exception {
        MainActivity.Bridge page = Screen.bridge(Screen.launcher());
        // parkHere returns the saved park as JSON, identical to what parkState gives afterwards,
        // with an empty note.
        JSONObject told = new JSONObject(page.parkHere("13.7563", "100.5018", "8", "told", "car"));
        JSONObject state = new JSONObject(page.parkState());
        assertEquals(told.toString(), state.toString());
        assertEquals("told", state.getString("how"));
        assertEquals("car", state.getString("vehicle"));
        assertEquals("", state.getString("note"));
        // A latitude of 91 is refused with "" and leaves the stored park unchanged.
        assertEquals("", page.parkHere("91", "100.5", "8", "told", "car"));
        assertEquals(state.toString(), page.parkState());

        // A new park pushes the previous one into history, the one entry at 13.7563.
        page.parkHere("13.76", "100.51", "5", "told", "bike");
        JSONArray history = new JSONArray(page.parkHistory());
        assertEquals(1, history.length());
        assertEquals(13.7563, history.getJSONObject(0).getDouble("lat"), 0);
        // The note comes back trimmed, and the reply carries the level.
        assertEquals("B2", new JSONObject(page.parkNote(" by the lift ", "B2")).getString("level"));
        assertEquals("by the lift", new JSONObject(page.parkState()).getString("note"));
        // "Not mine" gives "0" on a told park. Clearing gives "1", empties the state and marks the
        // newest history entry left.
        assertEquals("0", page.parkNotMine());
        assertEquals("1", page.parkClear());
        assertEquals("", page.parkState());
        assertEquals(1, new JSONArray(page.parkHistory()).getJSONObject(0).getInt("left"));
    }

    @Test
    public void notMineDropsTheGuessAndBringsBackTheParkBefore() throws Exception {
        ParkStore.told(c, 13.75, 100.5, 5, "car", "");
        // A guess timed one second from now, over an earlier told park.
        Park guess = ParkStore.guess(c, 13.76, 100.51, 10, System.currentTimeMillis() + 1000);
        ParkNotes.guess(c, guess);
        Notification.Action notMine = notes.getNotification(ParkNotes.GUESS).actions[0];
        // The same broadcast with a t one less than the guess's t must leave the guess in place.
        c.sendBroadcast(new Intent(shadowOf(notMine.actionIntent).getSavedIntent()).putExtra("t", guess.t - 1));
        Screen.idle();
        assertEquals(Park.GUESSED, ParkStore.current(c).how);
        // The action's own intent carries the guess's time, so it drops the guess, brings the told
        // park back and cancels the guess notification.
        notMine.actionIntent.send();
        Screen.idle();
        assertEquals(Park.TOLD, ParkStore.current(c).how);
        assertNull(notes.getNotification(ParkNotes.GUESS));
    }

    @Test
    public void setupAsksOneStepPerTap() {
        MainActivity a = Screen.launcher();
        MainActivity.Bridge page = Screen.bridge(a);
        // The first tap asks for fine location. The next tap, after a refusal, opens the app's
        // details settings.
        assertEquals("location", page.parkSetup());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        page.parkSetup();   // refused once: the app's settings page
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Each row is a permission to grant and the step name parkSetupNext must report once it is
        // granted.
        String[][] steps = {
            { Manifest.permission.ACCESS_FINE_LOCATION, "background" },
            { Manifest.permission.ACCESS_BACKGROUND_LOCATION, "activity" },
            { Manifest.permission.ACTIVITY_RECOGNITION, "notifications" },
            { Manifest.permission.POST_NOTIFICATIONS, "battery" } };
        for (String[] step : steps) {
            Screen.grant(step[0]);
            assertEquals(step[1], page.parkSetupNext());
        }
        // The battery step opens the battery optimisation settings. Once the app is ignoring
        // optimisations, the flow reports "done".
        page.parkSetup();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(c.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(c.getPackageName(), true);
        assertEquals("done", page.parkSetupNext());
    }

    @Test
    public void reminderFiresClearsAndComesBackAfterBoot() throws Exception {
        MainActivity.Bridge page = Screen.bridge(Screen.launcher());
        AlarmManager am = c.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(am);
        long asked = System.currentTimeMillis();
        // 30 minutes puts the alarm at asked + 1 800 000 ms, within 2 s, and remind_at stores that
        // same trigger time.
        assertEquals("1", page.parkRemind("30", "Move the car"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(asked + 30 * 60_000, alarm.triggerAtTime, 2000);
        assertEquals(alarm.triggerAtTime, ParkStore.prefs(c).getLong("remind_at", 0));
        // Firing the alarm's operation posts the reminder notification with the given text.
        alarm.operation.send();
        Screen.idle();
        assertEquals("Move the car",
                notes.getNotification(ParkNotes.REMIND).extras.getString(Notification.EXTRA_TEXT));

        page.parkRemind("30", "Move the car");
        // Clearing gives "1" and removes the alarm. Blank text is refused with "", sets no alarm
        // and leaves remind_at at 0.
        assertEquals("1", page.parkRemindClear());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", page.parkRemind("30", " "));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, ParkStore.prefs(c).getLong("remind_at", 0));

        page.parkRemind("45", "Feed the meter");
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        // Once the alarm is cancelled, the boot broadcast re-arms it at the same time from
        // remind_at.
        am.cancel(alarms.peekNextScheduledAlarm().operation);   // a reboot wipes the alarms
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);

        am.cancel(alarms.peekNextScheduledAlarm().operation);
        // With remind_at 61 minutes in the past, boot sets no alarm and clears the stored text.
        ParkStore.prefs(c).edit().putLong("remind_at", System.currentTimeMillis() - 61 * 60_000).commit();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", ParkStore.prefs(c).getString("remind_text", ""));
    }
}
