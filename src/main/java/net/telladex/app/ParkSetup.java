/*
 * Works out the next setup step from live permission and power checks plus counters kept in the
 * park preferences, and carries out one step per tap. next walks the checks in a fixed order and
 * returns the first one unmet; run acts on that answer and returns it, so the caller can branch
 * and tap again. state gives a similar ordered word for display, starting from the watch flag.
 * Asked counters send a question that was already asked to the app's settings page once the system
 * stops showing the dialog.
 */
package net.telladex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * The setup sequence, kept out of the Activity.
 *
 * <p>What is asked, in order:
 * <ol>
 *   <li><b>Location</b> (fine, with coarse).</li>
 *   <li><b>Background location</b> — on its own, as the second question.</li>
 *   <li><b>Activity recognition</b> — for step events.</li>
 *   <li><b>Notifications</b>.</li>
 *   <li><b>Battery</b> — the battery optimization settings screen.</li>
 *   <li><b>vivo / iQOO</b> — the maker's background-run settings, offered once.</li>
 * </ol>
 *
 * <p>A permission that was already asked and can no longer be requested by dialog opens the app's
 * settings page instead.
 */
final class ParkSetup {

    /**
     * The request code for every question, so all permission results share it.
     */
    static final int REQ = 20;

    private ParkSetup() { }

    private static boolean has(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean location(Context context) {
        return has(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Before Android 10 there is no separate background location permission. */
    static boolean background(Context context) {
        return Build.VERSION.SDK_INT < 29
                || has(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static boolean activity(Context context) {
        // Activity recognition is a runtime permission only from API 29; earlier versions count as
        // granted.
        return Build.VERSION.SDK_INT < 29 || has(context, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    static boolean notifications(Context context) {
        // Notification permission is requested at runtime only from API 33.
        return Build.VERSION.SDK_INT < 33
                || has(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    static boolean battery(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt, which keeps the battery step pending.
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static boolean isVivo() {
        // There is no capability to ask, so the maker and brand strings decide.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return brand.contains("vivo") || brand.contains("iqoo");
    }

    /** One word the surface can branch on, in the order things need doing. */
    static String state(Context context) {
        // Unlike next, it starts from the watch flag and leaves out notifications and the
        // device-maker step, so it can read "on" while next still has steps left.
        if (!ParkStore.watching(context)) return "off";
        if (!location(context)) return "needs-location";
        if (!background(context)) return "needs-background";
        if (!activity(context)) return "needs-activity";
        if (!battery(context)) return "needs-battery";
        return "on";
    }

    /**
     * The step that is next, in the order it has to be done. Asks one question at a time so
     * refusing one doesn't take the others with it.
     */
    static String next(Context context) {
        if (!location(context)) return "location";
        if (!background(context)) return "background";
        if (!activity(context)) return "activity";
        if (!notifications(context)) return "notifications";
        if (!battery(context)) return "battery";
        // The vivo / iQOO settings step is offered only once.
        if (isVivo() && !prefs(context).getBoolean("vivo_asked", false)) return "vivo";
        return "done";
    }

    /** Advance one step from an explicit tap. */
    static String run(Activity activity) {
        // Recomputed from live checks on every tap, so a permission granted elsewhere skips its
        // question.
        String step = next(activity);
        switch (step) {
            case "location":
                ask(activity, "loc", Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case "background":
                // Asked alone, after fine location is already granted, as the platform requires
                // for background location from Android 11.
                ask(activity, "bg", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                break;
            case "activity":
                ask(activity, "act", Manifest.permission.ACTIVITY_RECOGNITION);
                break;
            case "notifications":
                ask(activity, "notif", Manifest.permission.POST_NOTIFICATIONS);
                break;
            case "battery":
                // Counts how often the battery screen has been offered.
                requestBattery(activity, prefs(activity).getInt(KEY_BATTERY, 0) > 0);
                prefs(activity).edit().putInt(KEY_BATTERY, prefs(activity).getInt(KEY_BATTERY, 0) + 1).apply();
                break;
            case "vivo":
                // Marked as asked before the launch attempt, whichever entry point opens.
                prefs(activity).edit().putBoolean("vivo_asked", true).apply();
                vivo(activity);
                break;
            default:
                break;
        }
        // The step acted on, or "done", is returned so the caller can branch.
        return step;
    }

    private static SharedPreferences prefs(Context c) {
        // The same preference file as the book and the watch flag.
        return ParkStore.prefs(c);
    }

    private static final String KEY_BATTERY = "battery_asked";

    private static void ask(Activity activity, String key, String... permissions) {
        SharedPreferences p = prefs(activity);
        // Counters are kept per key, such as asked_loc, so each question tracks its own history.
        int asked = p.getInt("asked_" + key, 0);
        // Already asked and the dialog won't be shown again: send her to the app's settings page.
        if (asked > 0 && !activity.shouldShowRequestPermissionRationale(permissions[0])) {
            appSettings(activity);
            return;
        }
        p.edit().putInt("asked_" + key, asked + 1).apply();
        activity.requestPermissions(permissions, REQ);
    }

    static void appSettings(Context context) {
        try {
            // A launch failure is swallowed, and the caller gets no signal.
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) { }
    }

    private static void requestBattery(Context context, boolean afterDeclining) {
        try {
            // Opens the exemption settings list; if no screen handles it or the start is refused,
            // the app's details page opens instead.
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException e) {
            appSettings(context);
        }
    }

    // --- vivo / iQOO ---

    /** Known entry points, tried in order; the app's settings page if none opens. */
    private static final String[][] VIVO = {
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity"},
            {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.MainActivity"},
    };

    /** Open vivo/iQOO's own background-run screen with whatever entry point starts. */
    static boolean vivo(Context context) {
        // Stops at the first component that starts; an absent one throws and the next row is
        // tried, ending at the app's settings page with false.
        for (String[] row : VIVO) {
            try {
                context.startActivity(new Intent().setComponent(new ComponentName(row[0], row[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception ignore) { }
        }
        appSettings(context);
        return false;
    }
}
