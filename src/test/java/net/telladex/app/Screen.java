/*
 * Static helpers for Robolectric tests that start MainActivity from an intent, reach the WebView
 * it shows, read the last URL that WebView loaded and fetch the object registered under the
 * TellaDexApp JavaScript name. launch calls setup, so the other helpers receive an activity that
 * is already created and resumed.
 */
package net.telladex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: MainActivity as the host starts it, its WebView and the page's bridge. */
final class Screen {
    private Screen() { }

    static ActivityController<MainActivity> launch(Intent it) {
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    static MainActivity launcher() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /**
     * The activity's content view must be a ViewGroup whose first child is the WebView; any other
     * layout makes these casts throw ClassCastException.
     */
    static WebView web(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static MainActivity.Bridge bridge(Activity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("TellaDexApp");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Runs the main looper's queued tasks, so posted work finishes before a test checks results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
