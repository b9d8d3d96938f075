/*
 * Keeps at most one pending reminder, as an alarm plus its time and text in preferences. It shows
 * the reminder when the alarm fires, re-arms it after boot or an app update, and passes the reject
 * button on the guess notification to ParkStore. schedule, clear and reschedule share one alarm
 * PendingIntent, so a new reminder replaces the previous one.
 */
package net.telladex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles boot and update, reminder alarms and the "not mine" notification
 * button.
 */
public class ParkReceiver extends BroadcastReceiver {

    static final String ACT_NOT_MINE = "net.telladex.app.PARK_NOT_MINE";
    static final String ACT_REMIND = "net.telladex.app.PARK_REMIND";

    @Override public void onReceive(Context c, Intent it) {
        String a = it == null ? null : it.getAction();
        if (a == null) return;

        // Boot/update wipes the alarm registry — re-arm from what we persisted.
        if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            // Restarts the service, then restores the stored reminder.
            ParkService.ensure(c);
            reschedule(c);
            return;
        }

        if (ACT_REMIND.equals(a)) {
            String what = ParkStore.prefs(c).getString("remind_text", "");
            // The stored reminder is removed before it is shown, so a later boot does not re-arm
            // one that already fired; empty text shows nothing.
            ParkStore.prefs(c).edit().remove("remind_at").remove("remind_text").apply();
            if (!what.isEmpty()) ParkNotes.remind(c, what);
        } else if (ACT_NOT_MINE.equals(a)) {
            // The rider rejected the guessed park.
            long t = it.getLongExtra("t", 0);
            // The guess is cancelled and the service synced only when ParkStore reports it handled
            // the rejection.
            if (ParkStore.notMine(c, t)) {
                ParkNotes.cancelGuess(c);
                ParkService.syncIfRunning();
            }
        }
    }

    // ── reminder scheduling ─────────────────────────────────────────────────

    private static PendingIntent alarmIntent(Context c) {
        // Fixed request code and action, so every reminder reuses this PendingIntent and cancel
        // finds it.
        return PendingIntent.getBroadcast(c, 40,
                new Intent(c, ParkReceiver.class).setAction(ACT_REMIND),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Inexact alarm, at least five seconds from now. */
    static void schedule(Context c, long at, String what) {
        // A time already past is pushed to five seconds from now; that adjusted time is what gets
        // stored.
        long when = Math.max(at, System.currentTimeMillis() + 5_000);
        ParkStore.prefs(c).edit().putLong("remind_at", when).putString("remind_text", what).apply();
        // Fires even while the device is idle.
        c.getSystemService(AlarmManager.class)
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent(c));
    }

    static void clear(Context c) {
        c.getSystemService(AlarmManager.class).cancel(alarmIntent(c));
        ParkStore.prefs(c).edit().remove("remind_at").remove("remind_text").apply();
        ParkNotes.cancelRemind(c);
    }

    static void reschedule(Context c) {
        long at = ParkStore.prefs(c).getLong("remind_at", 0);
        String what = ParkStore.prefs(c).getString("remind_text", "");
        if (at == 0 || what.isEmpty()) return;
        // A reminder more than an hour overdue is discarded; one less overdue, e.g. twenty
        // minutes, is re-armed and fires five seconds later.
        if (at < System.currentTimeMillis() - 60 * 60_000) {
            ParkStore.prefs(c).edit().remove("remind_at").remove("remind_text").apply();
        } else {
            schedule(c, at, what);
        }
    }
}
