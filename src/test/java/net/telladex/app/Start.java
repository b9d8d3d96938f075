/*
 * The start. On a phone Android creates MainActivity; here Robolectric is that host. It creates
 * MainActivity from the launcher intent, or from the intent given by -Dstart.action (SEND, VIEW or
 * a full action name), -Dstart.data, -Dstart.text and -Dstart.subject, and prints the URL that its
 * WebView loads. See README.md.
 */
package net.telladex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String action = System.getProperty("start.action", "MAIN");
        Intent it = new Intent(action.contains(".") ? action : "android.intent.action." + action);
        if (Intent.ACTION_MAIN.equals(it.getAction())) it.addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.data") != null) it.setData(Uri.parse(System.getProperty("start.data")));
        if (System.getProperty("start.text") != null) it.putExtra(Intent.EXTRA_TEXT, System.getProperty("start.text"));
        if (System.getProperty("start.subject") != null) it.putExtra(Intent.EXTRA_SUBJECT, System.getProperty("start.subject"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
