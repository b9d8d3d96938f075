/*
 * The start. On a phone Android creates MainActivity; here Robolectric is that host. It creates
 * MainActivity from the launcher intent, or from the intent given by -Dstart.action (SEND, VIEW or
 * a full action name), -Dstart.data, -Dstart.text and -Dstart.subject, and prints the URL that its
 * WebView loads. See README.md.
 */
package net.telladex.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        System.out.println(Screen.url(Screen.launch(it).get()));
    }
}
