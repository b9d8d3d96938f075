/*
 * Hosts a full-screen WebView that loads a page chosen from the launch intent, keeps navigation on
 * the site's https hosts and hands every other link to outside apps. Page JavaScript reaches
 * native features through a bridge whose methods answer only while onSite is true, and onSite is
 * reset on each page start. Pending geolocation and file-chooser callbacks wait in fields until
 * onRequestPermissionsResult or onActivityResult completes them. The parking methods delegate to
 * ParkStore, ParkNotes, ParkService, ParkSetup and ParkReceiver, and most of them sync the service
 * after a change.
 */
package net.telladex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {

    static final String HOME = Links.HOME;

    /**
     * Request codes that keep the geolocation, file-chooser and notification requests apart when
     * their results come back.
     */
    private static final int REQ_GEO = 1;
    private static final int REQ_FILE = 2;
    private static final int REQ_NOTE = 3;

    private WebView web;
    /**
     * At most one file-chooser callback is pending; a replaced one is answered with null first so
     * its page is not left waiting.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Held between a location permission request and its result so the page's prompt can be
     * answered later with the same origin.
     */
    private GeolocationPermissions.Callback geoCb;
    private String geoOrigin;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView sits inside a FrameLayout so that inset padding is applied to the container
        // and shrinks the page's area.
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web);
        setContentView(root);

        // keep the page clear of the system bars and the keyboard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads by system bars plus keyboard; with a keyboard 800 px tall the bottom padding
            // becomes 800 and the WebView shrinks by that much, and returning CONSUMED stops
            // children from applying the same insets again.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets b = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return WindowInsets.CONSUMED;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        // Media starts only after a tap on the page.
        s.setMediaPlaybackRequiresUserGesture(true);
        // append the app marker to the normal user agent
        s.setUserAgentString(s.getUserAgentString() + " TellaDexApp/0.5");
        // Bridge methods are called on a WebView thread, not the UI thread, which is why the ones
        // that touch UI post through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "TellaDexApp");

        // Returning false lets the WebView load the link itself, and true cancels the load after
        // handing the link to openOutside.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                if (isSite(uri)) return false;      // stay in the WebView
                openOutside(uri);                   // everything else leaves
                return true;
            }

            // A page start on http or on any other host turns the bridge off until the next site
            // page starts.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // the bridge answers only while the page is on the site
                onSite = isSite(Uri.parse(url));
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Three outcomes: another origin is refused, an existing grant is allowed at once,
            // otherwise the answer waits for the permission dialog; the last false means the
            // choice is not remembered.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback cb) {
                // site only — any other origin gets no location
                if (!isSite(Uri.parse(origin))) { cb.invoke(origin, false, false); return; }
                if (hasLocation()) { cb.invoke(origin, true, false); return; }
                geoCb = cb; geoOrigin = origin;
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                                                 Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_GEO);
            }

            // Returning true promises that the callback will be called; returning false after
            // ActivityNotFoundException lets the WebView cancel the chooser itself.
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    startActivityForResult(params.createIntent(), REQ_FILE);
                } catch (ActivityNotFoundException e) { fileCb = null; return false; }
                return true;
            }
        });

        // back goes through web history first
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above this callback handles back; the onBackPressed override covers
            // older versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        if (web.canGoBack()) web.goBack(); else finish();
                    });
        }

        // After a recreation the saved history is restored instead of reloading the intent's page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else open(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the parking service is checked each time the app returns to the
        // foreground.
        ParkService.ensure(this);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the running activity replaces the current page with the one chosen for
        // it.
        open(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    /** Loads the page Links picks for the intent. */
    private void open(Intent it) {
        // A null intent passes four nulls to Links.pageFor.
        String action = it == null ? null : it.getAction();
        String data = it == null ? null : it.getDataString();
        String text = it == null ? null : it.getStringExtra(Intent.EXTRA_TEXT);
        String subject = it == null ? null : it.getStringExtra(Intent.EXTRA_SUBJECT);
        web.loadUrl(Links.pageFor(action, data, text, subject));
    }

    /** True for the site itself — the only origin the bridge serves. */
    static boolean isSite(Uri uri) {
        // Only https with exactly one of the two site hosts passes, so an http link or any other
        // subdomain counts as outside.
        if (uri == null) return false;
        if (!"https".equals(uri.getScheme())) return false;
        String h = uri.getHost();
        return "livemap.example".equals(h) || "www.livemap.example".equals(h);
    }

    /** Whether the current page is on the site. */
    private volatile boolean onSite = true;

    // --- link-outs ----------------------------------------------------------

    private void openOutside(Uri uri) {
        // Any exception from parsing or starting is swallowed, so a link nothing can open just
        // does nothing.
        try {
            if ("intent".equals(uri.getScheme())) {
                // BROWSABLE is added and the component and selector are cleared, so the parsed
                // intent can reach only activities whose filters accept browsable links.
                Intent it = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    // no app for the intent: use its browser fallback, if any
                    String fb = it.getStringExtra("browser_fallback_url");
                    if (fb != null)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                }
            } else {
                // Every other scheme, and https on other hosts, opens through a plain VIEW intent.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception ignored) { /* nothing can open it */ }
    }

    // --- geolocation bridge -------------------------------------------------

    /** Fine or coarse location is enough. */
    private boolean hasLocation() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The geolocation prompt is answered from the current grant state rather than the res array,
     * and geoCb is cleared so a second result cannot answer it again.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_GEO && geoCb != null) {
            geoCb.invoke(geoOrigin, hasLocation(), false); geoCb = null;
        }
        // A result for the parking setup's request makes the parking service check again.
        if (code == ParkSetup.REQ) ParkService.ensure(this);
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        // parseResult gives null on cancel, which tells the page nothing was picked; clearing
        // fileCb lets the next chooser start clean.
        if (code == REQ_FILE && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        }
    }

    // --- bridge callable from page JavaScript ------------------------------

    class Bridge {
        /** Vibrates a comma-separated pattern of up to 20 durations in ms. */
        @JavascriptInterface
        public void vibrate(String spec) {
            if (!onSite || spec == null) return;
            // Values alternate on and off starting with on, after the leading zero of off time;
            // "300,100,300" becomes [0,300,100,300] with total 700.
            String[] parts = spec.split(",");
            int count = Math.min(parts.length, 20);          // only the first 20 steps
            long[] pattern = new long[count + 1];             // leading 0 = start now
            long total = 0;
            for (int i = 0; i < count; i++) {
                long v;
                // One unparsable step, as in "200,abc", drops the whole request.
                try { v = Long.parseLong(parts[i].trim()); } catch (Exception e) { return; }
                // Each step is clamped to 0..1000 ms, so "5000" plays for 1000.
                v = Math.max(0, Math.min(v, 1000));
                total += v;
                pattern[i + 1] = v;
            }
            // ",,," splits into no parts and leaves only the leading zero; six steps of 1000 total
            // 6000 and are refused.
            if (pattern.length < 2 || total > 5000) return;   // nothing to do / too long
            try {
                Vibrator v = Build.VERSION.SDK_INT >= 31
                        ? getSystemService(VibratorManager.class).getDefaultVibrator()
                        : getSystemService(Vibrator.class);
                // A repeat index of -1 plays the waveform once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } catch (Exception ignored) { /* no vibrator */ }
        }

        @JavascriptInterface
        public void share(String url) {
            if (!onSite || url == null) return;
            // The chooser is started on the UI thread because bridge calls arrive on another
            // thread.
            runOnUiThread(() -> {
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(share, "ส่ง · Send"));
            });
        }

        /** Starts the live-location service for a share session. */
        @JavascriptInterface
        public void startLive(String id, String tok, String until) {
            // A null id is checked as an empty string against LiveService.ID, and until must parse
            // as epoch milliseconds.
            if (!onSite || !LiveService.ID.matcher(id == null ? "" : id).matches()) return;
            long untilMs;
            try { untilMs = Long.parseLong(until); } catch (Exception e) { return; }
            if (!hasLocation()) return;
            // The notification request is only posted to the UI thread; the service is started in
            // the same call without waiting for the answer.
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                runOnUiThread(() -> requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTE));
            Intent svc = new Intent(MainActivity.this, LiveService.class)
                    .putExtra("id", id).putExtra("tok", tok).putExtra("until", untilMs);
            startForegroundService(svc);
        }

        @JavascriptInterface
        public void stopLive() {
            // Stopping is sent as a STOP action to the same service rather than through
            // stopService.
            if (!onSite) return;
            startService(new Intent(MainActivity.this, LiveService.class)
                    .setAction(LiveService.STOP));
        }

        /** The running live session as JSON, or empty when none is running. */
        @JavascriptInterface
        public String liveState() {
            // With stored id "ab12", until 90000 and ok 3, while now is before 90000, this returns
            // {"id":"ab12","until":90000,"ok":3}.
            if (!onSite) return "";
            SharedPreferences p = getSharedPreferences("live", MODE_PRIVATE);
            String id = p.getString("id", "");
            long until = p.getLong("until", 0);
            if (id.isEmpty() || until <= System.currentTimeMillis()) return "";
            return "{\"id\":\"" + id + "\",\"until\":" + until
                    + ",\"ok\":" + p.getLong("ok", 0) + "}";
        }

        // --- parking memory -------------------------------------------------

        @JavascriptInterface public String parkState() {
            return onSite ? ParkStore.currentJson(MainActivity.this) : "";
        }

        /** Saves a position given by the page; returns it as JSON, or empty if invalid. */
        @JavascriptInterface
        public String parkHere(String lat, String lng, String acc, String how, String vehicle) {
            // Latitude must lie in -90..90 and longitude in -180..180; NaN fails these
            // comparisons, so "91" or "NaN" returns empty.
            if (!onSite) return "";
            double la, ln;
            try { la = Double.parseDouble(lat); ln = Double.parseDouble(lng); }
            catch (Exception e) { return ""; }
            if (!(la >= -90 && la <= 90 && ln >= -180 && ln <= 180)) return "";
            // A missing or unparsable accuracy becomes 0, as does a negative or NaN value.
            double a = 0; try { a = Double.parseDouble(acc); } catch (Exception ignored) {}
            if (!(a >= 0)) a = 0;                 // NaN/negative -> 0
            // The position is saved as told by the page, then any guess notification is cancelled
            // and the running service is synced before the JSON is returned.
            Park saved = ParkStore.told(MainActivity.this, la, ln, a, vehicle, "");
            ParkNotes.cancelGuess(MainActivity.this);
            ParkService.syncIfRunning();
            return ParkStore.json(saved).toString();
        }

        /** Sets the note and level on the current park. */
        @JavascriptInterface
        public String parkNote(String text, String level) {
            if (!onSite) return "";
            // When ParkStore.note reports no change the page gets empty and the service is not
            // synced.
            if (!ParkStore.note(MainActivity.this, text, level)) return "";
            ParkService.syncIfRunning();
            return ParkStore.currentJson(MainActivity.this);
        }

        /** Marks the current park as left; "1" if there was one. */
        @JavascriptInterface public String parkClear() {
            if (!onSite) return "";
            // Leaving is stamped with the current time; "0" means there was no current park.
            Park left = ParkStore.leave(MainActivity.this, System.currentTimeMillis());
            ParkNotes.cancelGuess(MainActivity.this);
            ParkService.syncIfRunning();
            return left == null ? "0" : "1";
        }

        /** Drops a guessed current park; "1" if one was removed. */
        @JavascriptInterface public String parkNotMine() {
            if (!onSite) return "";
            // Passes 0 as the time to match; the reply is "1" only when ParkStore reports a
            // removal.
            boolean done = ParkStore.notMine(MainActivity.this, 0);
            ParkNotes.cancelGuess(MainActivity.this);
            ParkService.syncIfRunning();
            return done ? "1" : "0";
        }

        @JavascriptInterface public String parkHistory() {
            return onSite ? ParkStore.historyJson(MainActivity.this) : "";
        }

        /** Turns watching on ("1") or off and returns the setup state. */
        @JavascriptInterface public String parkWatch(String on) {
            // Any value other than "1", null included, turns watching off and stops the service.
            if (!onSite) return "";
            ParkStore.setWatching(MainActivity.this, "1".equals(on));
            if ("1".equals(on)) ParkService.ensure(MainActivity.this);
            else ParkService.stop();
            return ParkSetup.state(MainActivity.this);
        }

        @JavascriptInterface public String parkWatchState() {
            return onSite ? ParkSetup.state(MainActivity.this) : "";
        }

        @JavascriptInterface public String parkSetupNext() {
            return onSite ? ParkSetup.next(MainActivity.this) : "";
        }

        /** Runs the setup on the UI thread; returns the next setup step. */
        @JavascriptInterface public String parkSetup() {
            if (!onSite) return "";
            // The step is read before the setup run is posted, so it describes the state from
            // before this run.
            String result = ParkSetup.next(MainActivity.this);
            MainActivity.this.runOnUiThread(() ->
                ParkSetup.run(MainActivity.this));
            return result;
        }

        /** Schedules a reminder with the given text, clipped to 200 characters. */
        @JavascriptInterface public String parkRemind(String after, String text) {
            // The delay is in minutes and may be fractional: "1.5" schedules 90000 ms from now.
            if (!onSite || text == null || text.trim().isEmpty()) return "";
            double min;
            try { min = Double.parseDouble(after); } catch (Exception e) { return ""; }
            ParkReceiver.schedule(MainActivity.this, System.currentTimeMillis() + (long) (min * 60_000),
                    text.trim().length() > 200 ? text.trim().substring(0, 200) : text.trim());
            return "1";
        }

        @JavascriptInterface public String parkRemindClear() {
            if (!onSite) return "";
            // Always replies "1" while on the site, whatever was scheduled.
            ParkReceiver.clear(MainActivity.this);
            return "1";
        }

    }
}
