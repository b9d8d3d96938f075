/*
 * Builds and posts the app's notifications on three channels: a quiet sticky one that is returned
 * to the caller, a vibrating but silent guess with reject and photo buttons, and a high-importance
 * reminder. Each builder calls channels first. Each tap opens MainActivity with a view intent on
 * the map page plus an optional fragment. Fixed notification ids let a new guess or reminder
 * replace the old one and let the cancel methods remove it.
 */
package net.telladex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * All of the app's notifications, one channel per kind.
 */
final class ParkNotes {
    private ParkNotes() { }

    /**
     * Base page every notification tap opens; page appends the fragment.
     */
    static final String PAGE = Links.START;

    static final int ONGOING = 20;
    static final int GUESS = 21;
    static final int REMIND = 22;

    static final String CH_ONGOING = "park";
    static final String CH_GUESS = "park_guess";
    static final String CH_REMIND = "park_remind";

    /**
     * Called before every notification is built; creating a channel that already exists keeps its
     * importance, so repeating this is harmless.
     */
    static void channels(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);

        m.createNotificationChannel(new NotificationChannel(CH_ONGOING,
                "ที่จอด · Parking", NotificationManager.IMPORTANCE_LOW));

        NotificationChannel guess = new NotificationChannel(CH_GUESS,
                "จอดตรงนี้ · Parked here", NotificationManager.IMPORTANCE_DEFAULT);
        guess.enableVibration(true);
        // The guess vibrates but plays no sound.
        guess.setSound(null, null);
        m.createNotificationChannel(guess);

        NotificationChannel remind = new NotificationChannel(CH_REMIND,
                "เตือน · Reminders", NotificationManager.IMPORTANCE_HIGH);
        remind.enableVibration(true);
        m.createNotificationChannel(remind);
    }

    /** Opens the map at an anchor (null = just the page). */
    static PendingIntent page(Context c, int rq, String anchor) {
        // An explicit component with a view action and data URI, so MainActivity receives the page
        // and fragment to open.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PAGE + (anchor == null ? "" : "#" + anchor)), c, MainActivity.class);
        // Each caller passes its own request code (30 to 36), which keeps these PendingIntents
        // from replacing one another.
        return PendingIntent.getActivity(c, rq, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The sticky notification; with a current park it offers a way back. */
    static Notification ongoing(Context c, Park current, long now) {
        channels(c);
        // setOnlyAlertOnce lets the caller rebuild this notification, e.g. to refresh the elapsed
        // time, without alerting again.
        Notification.Builder b = new Notification.Builder(c, CH_ONGOING)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (current == null) {
            b.setContentTitle(ParkText.IDLE_TITLE)
                    .setContentIntent(page(c, 30, null));
        } else {
            // The title gets the park's clock time and the milliseconds elapsed since the park.
            b.setContentTitle(ParkText.ongoingTitle(
                            current.vehicle, ParkStore.clock(current.t), now - current.t))
                    .setContentIntent(page(c, 31, "mine"))
                    .addAction(new Notification.Action.Builder(null,
                            "พาไป · Walk me back", page(c, 32, "back")).build());
        }
        return b.build();
    }

    /** The guessed park, with a way to reject it. */
    static void guess(Context c, Park p) {
        channels(c);
        String found = ParkStore.clock(p.t);
        // The park's time goes along as an extra, so the receiver can tell which guess was
        // rejected.
        PendingIntent notMine = PendingIntent.getBroadcast(c, 33,
                new Intent(c, ParkReceiver.class).setAction(ParkReceiver.ACT_NOT_MINE)
                        .putExtra("t", p.t),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(c, CH_GUESS)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(ParkText.guessTitle(found))
                .setContentText(ParkText.GUESS_TEXT)
                .setAutoCancel(true)
                .setContentIntent(page(c, 34, "mine"))
                .addAction(new Notification.Action.Builder(null,
                        "ไม่ใช่ · Not mine", notMine).build())
                .addAction(new Notification.Action.Builder(null,
                        "ถ่ายรูป · Photo", page(c, 35, "photo")).build())
                .build();
        // Posted under the fixed GUESS id, so a newer guess replaces an older one.
        c.getSystemService(NotificationManager.class).notify(GUESS, n);
    }

    static void cancelGuess(Context c) {
        c.getSystemService(NotificationManager.class).cancel(GUESS);
    }

    static void remind(Context c, String what) {
        channels(c);
        // BigTextStyle shows the full reminder text when expanded.
        Notification n = new Notification.Builder(c, CH_REMIND)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("มดแดง · Mot Dang")
                .setContentText(what)
                .setStyle(new Notification.BigTextStyle().bigText(what))
                .setAutoCancel(true)
                .setContentIntent(page(c, 36, "back"))
                .build();
        c.getSystemService(NotificationManager.class).notify(REMIND, n);
    }

    static void cancelRemind(Context c) {
        c.getSystemService(NotificationManager.class).cancel(REMIND);
    }
}
