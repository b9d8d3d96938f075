/*
 * Exercises MainActivity under Robolectric: which page its WebView opens for launcher, share, view
 * and notification intents, and how its WebViewClient keeps site links inside while handing other
 * links out. It also checks what the JavaScript bridge answers depending on the page's origin.
 * Further tests cover the WebChromeClient's location prompt and file chooser, back navigation
 * through web history, and the bridge's vibrate and share calls. Screen helpers launch the
 * activity and read its WebView's URL, and each result is read from Robolectric shadows such as
 * started activities, requested permissions and the vibrator's pattern.
 */
package net.telladex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A minimal main-frame GET with a user gesture and no headers, which is enough to feed
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherOpensStartAndRecreatedScreenKeepsItsPage() {
        // Resolves the launcher intent against the manifest, limited to this package, and expects
        // MainActivity.
        assertEquals(MainActivity.class.getName(), Screen.app().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage("net.telladex.app"), 0).activityInfo.name);
        ActivityController<MainActivity> c = Screen.launch(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Links.START, Screen.url(c.get()));
        // newIntent delivers the view link to the already running activity rather than to a new
        // one.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://livemap.example/l/abc")));
        // Puts the page now shown into the shadow WebView's history before recreate, so the
        // rebuilt screen can be checked for the link page instead of START.
        shadowOf(Screen.web(c.get())).pushEntryToHistory(Screen.url(c.get()));
        c.recreate();
        assertEquals("https://livemap.example/l/abc", Screen.url(c.get()));
    }

    @Test
    public void handedOverIntentsOpenTheirPage() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Central Park").putExtra(Intent.EXTRA_SUBJECT, "Meet here");
        assertEquals(MainActivity.class.getName(),
                Screen.app().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ActivityController<MainActivity> c = Screen.launch(send);
        // The shared text becomes st and the subject sn, with spaces encoded as "+".
        assertEquals("https://livemap.example/map.html?st=Central+Park&sn=Meet+here", Screen.url(c.get()));
        // The geo query value is percent-decoded and re-encoded, so %20 becomes "+".
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Siam%20Paragon")));
        assertEquals("https://livemap.example/map.html?st=Siam+Paragon", Screen.url(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.livemap.example/l/x")));
        assertEquals("https://www.livemap.example/l/x", Screen.url(c.get()));
        // Text made only of spaces falls back to START.
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  "));
        assertEquals(Links.START, Screen.url(c.get()));
    }

    @Test
    public void notificationTapOpensStartWithItsAnchor() throws Exception {
        ActivityController<MainActivity> c = Screen.launch(new Intent(Intent.ACTION_MAIN));
        // The tap's PendingIntent is unwrapped to its saved intent and delivered as a new intent;
        // the anchor "back" is appended to START.
        Intent tap = shadowOf(ParkNotes.page(Screen.app(), 32, "back")).getSavedIntent();
        c.newIntent(tap);
        assertEquals(Links.START + "#back", Screen.url(c.get()));
    }

    @Test
    public void bridgeAnswersOnTheSiteOnlyAndOtherLinksLeave() {
        MainActivity a = Screen.launcher();
        WebView web = Screen.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Once a page on the site has started, the bridge answers: parkHistory gives "[]". A link
        // to the www host returns false, so it stays in the WebView and starts no activity.
        client.onPageStarted(web, "https://livemap.example/appmap/", null);
        assertEquals("[]", Screen.bridge(a).parkHistory());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.livemap.example/map.html")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // After a page from another host starts, the bridge answers "" and share starts nothing. A
        // link to that host is overridden and handed out as an ACTION_VIEW intent carrying the
        // same URL.
        client.onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals("", Screen.bridge(a).parkHistory());
        Screen.bridge(a).share("https://livemap.example/l/x");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/page", out.getDataString());
    }

    @Test
    public void intentLinkWithoutAppFallsBackAndBackWalksWebHistory() {
        MainActivity a = Screen.launcher();
        WebView web = Screen.web(a);
        // Registers a browser that handles https VIEW links. checkActivities(true) makes
        // Robolectric throw for any intent no activity resolves, so the scanner intent, whose
        // package is not installed, fails, and the percent-decoded fallback URL opens in that
        // browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(Screen.app()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(
                "intent://scan/#Intent;scheme=scanner;package=org.example.scanner;"
                        + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("https://example.org/scan", shadowOf(a).getNextStartedActivity().getDataString());
        // An intent link that names this app's own component is started with the component and
        // selector removed and the BROWSABLE category added.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("intent://x/#Intent;scheme=https;"
                + "component=net.telladex.app/net.telladex.app.MainActivity;end"));
        Intent link = shadowOf(a).getNextStartedActivity();
        assertNull(link.getComponent());
        assertNull(link.getSelector());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With START and then /a in history, the first back press returns to START and the
        // activity stays open. The second press, with nothing left behind it, finishes the
        // activity.
        shadowOf(web).pushEntryToHistory(Links.START);
        shadowOf(web).pushEntryToHistory("https://livemap.example/a");
        a.onBackPressed();
        assertEquals(Links.START, web.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void siteGetsLocationOnceGrantedOthersNever() {
        MainActivity a = Screen.launcher();
        WebChromeClient chrome = shadowOf(Screen.web(a)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The prompt from the other origin is answered first, with false, and without asking for
        // any permission.
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example",
                (origin, allow, retain) -> answers.add(origin + "=" + allow));
        chrome.onGeolocationPermissionsShowPrompt("https://livemap.example",
                (origin, allow, retain) -> answers.add(origin + "=" + allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The site's prompt asks for fine location. The result grants only the first entry, and
        // the site's callback still answers true.
        Screen.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("https://elsewhere.example=false", "https://livemap.example=true"), answers);
    }

    /** The host's WebView engine is absent here: a stand-in parses the chooser's result as it would. */
    @Test
    public void fileChooserHandsThePickedFileBack() {
        // Installs a proxy WebView provider: its getStatics returns a second proxy, and every
        // other method returns null. Every call on that second proxy reads in[0] as the result
        // code and in[1] as the result intent, returning the intent's data as a one-element array
        // on RESULT_OK and null otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ WebViewFactoryProvider.class },
                (p, m, args) -> "getStatics".equals(m.getName()) ? Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[]{ WebViewFactoryProvider.Statics.class },
                        (q, n, in) -> (int) in[0] == Activity.RESULT_OK
                                ? new Uri[]{ ((Intent) in[1]).getData() } : null) : null));
        MainActivity a = Screen.launcher();
        // A one-slot holder the lambda can write the chosen files into.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = files -> got[0] = files;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The chooser must accept the request by returning true and start the intent from
        // createIntent.
        assertTrue(shadowOf(Screen.web(a)).getWebChromeClient().onShowFileChooser(Screen.web(a), cb,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return pick; }
                }));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Feeds an OK result back to the activity. The activity passes it through the proxy above
        // to cb.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/photo/7")));
        assertArrayEquals(new Uri[]{ Uri.parse("content://media/photo/7") }, got[0]);
        // Clears the static provider so later tests do not see the proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test
    public void vibrateTakesCappedPatternsOnly() {
        MainActivity a = Screen.launcher();
        Vibrator v = a.getSystemService(VibratorManager.class).getDefaultVibrator();
        Screen.bridge(a).vibrate("100,200,300");
        // "100,200,300" is played as a pattern led by a zero delay.
        assertArrayEquals(new long[]{ 0, 100, 200, 300 }, shadowOf(v).getPattern());
        shadowOf(v).reset();
        // Neither a six-entry pattern totalling 5900 ms nor one with a non-numeric entry starts
        // the vibrator.
        Screen.bridge(a).vibrate("1000,1000,1000,1000,1000,900");
        Screen.bridge(a).vibrate("100,buzz");
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test
    public void shareOpensTheChooserWithTheText() {
        MainActivity a = Screen.launcher();
        Screen.bridge(a).share("https://livemap.example/l/x");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent that carries the text and a non-null MIME type.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://livemap.example/l/x", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(inner.getType());
    }
}
