/*
 * Runs LiveService end to end under Robolectric against a separate LiveApi process, which is
 * started once for the class and records every request sent to a share so the tests can read them
 * back. Each test opens a share with a POST, starts the service through the page bridge's
 * startLive and feeds it location fixes. It then polls the recorded requests and the bridge's
 * liveState until the expected outcome appears. The await helper pairs real sleeping with
 * Screen.idle, so network sends on other threads and queued main-thread work both get to run.
 */
package net.telladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 7 against the live API's stand-in (stubs/LiveApi.java), reached at its own URL. */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    /**
     * Base URL of the share API. A POST here opens a share, and a GET on API + "/" + id returns
     * what that share has received so far.
     */
    private static final String API = "https://livemap.example/api/live";
    private static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs stubs/LiveApi.java with the current JVM's own java binary and passes it the
        // keystore path from the live.keystore system property. Error output is merged into
        // standard output, so the first line read below can come from either stream.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LiveApi.java",
                System.getProperty("live.keystore")).redirectErrorStream(true).start();
        // Blocks until the process prints its first line. Anything other than "ready", including
        // null when the process exits early, fails setup for the whole class before any test
        // connects.
        String first = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertEquals("ready", first);
    }

    @AfterClass
    public static void stopStub() {
        // Kills the process so it does not outlive the test JVM.
        stub.destroy();
    }

    /**
     * Replaced before every test with the bridge of a freshly launched MainActivity.
     */
    private MainActivity.Bridge bridge;

    @Before
    public void page() {
        // Granted before the launch, so every test starts with both location and notification
        // permission held.
        Screen.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        bridge = Screen.bridge(Screen.launcher());
    }

    /**
     * Sends one request, writing the body as UTF-8 only when it is non-null, and returns the whole
     * response as text. getInputStream throws on an HTTP error status, so a refused call surfaces
     * as an exception rather than as an empty string.
     */
    private static String call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A share opened on the stand-in as the site's page opens one. */
    private static JSONObject open(int seconds) throws Exception {
        // The body is built by concatenation; for example, open(600) posts {"for":600}. The tests
        // read "id" and "tok" from the reply.
        return new JSONObject(call("POST", API, "{\"for\":" + seconds + "}"));
    }

    /** What the stand-in holds as sent to the share, with its answers; empty while it can't be read. */
    private static JSONArray got(JSONObject share) {
        try {
            // Any failure yields an empty array. A condition such as length() == 1 then simply
            // stays false, and await keeps polling instead of the test dying on one failed read.
            return new JSONObject(call("GET", API + "/" + share.getString("id"), null)).getJSONArray("got");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Makes at most 200 passes of 50 ms each, about 10 s in all. Each pass runs Screen.idle so
        // main-looper callbacks progress. The condition is checked once more after the loop, so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Screen.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a GPS fix with accuracy in metres and time t in wall-clock milliseconds.
     */
    private static Location fix(double lat, double lng, float acc, long t) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(t);
        return l;
    }

    /** startLive as the page calls it, then LiveService as Android starts it. */
    private ServiceController<LiveService> startLive(JSONObject share, String tok, long until) throws Exception {
        // The bridge takes every argument as a string, so until is passed as its decimal epoch
        // milliseconds.
        bridge.startLive(share.getString("id"), tok, String.valueOf(until));
        // Robolectric only records the service start requested by the bridge. The test takes that
        // intent, checks it names LiveService, and then runs create and startCommand itself with
        // flags 0 and start id 1, as the system would.
        Intent started = shadowOf(Screen.app()).getNextStartedService();
        assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void shareSendsFixesUntilItsNotificationStopsIt() throws Exception {
        JSONObject share = open(600);
        ServiceController<LiveService> svc = startLive(share, share.getString("tok"),
                System.currentTimeMillis() + 600_000);
        Notification note = shadowOf(svc.get()).getLastForegroundNotification();
        assertTrue(note.extras.getString(Notification.EXTRA_TEXT).contains("until"));

        // simulateLocation delivers the fix through the shadow LocationManager to whatever
        // listener the service registered. This test therefore also covers that registration,
        // unlike the tests that call onLocationChanged directly.
        shadowOf(Screen.app().getSystemService(LocationManager.class))
                .simulateLocation(fix(13.7563, 100.5018, 8, System.currentTimeMillis()));
        // Waits until liveState reads as a JSON object that has no "ok":0 entry.
        await(() -> bridge.liveState().startsWith("{") && !bridge.liveState().contains("\"ok\":0"));
        // The first request the server recorded must carry the share's token and the fix's
        // coordinates.
        JSONObject sent = got(share).getJSONObject(0).getJSONObject("body");
        assertEquals(share.getString("tok"), sent.getString("tok"));
        assertEquals(13.7563, sent.getDouble("lat"), 1e-6);
        assertEquals(100.5018, sent.getDouble("lng"), 1e-6);
        assertTrue(bridge.liveState().contains(share.getString("id")));

        // Takes the first action of the first active notification and replays its saved intent
        // into the same service as start id 2, the way a tap would arrive.
        Notification.Action stop = svc.get().getSystemService(android.app.NotificationManager.class)
                .getActiveNotifications()[0].getNotification().actions[0];
        svc.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        // Done once the server has recorded a request whose text contains "stop":1.
        await(() -> got(share).toString().contains("\"stop\":1"));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("", bridge.liveState());
    }

    @Test
    public void goneOrRefusedShareEndsWithoutStopMessage() throws Exception {
        // open(1) makes a share that lasts one second, and the sleep of 1100 ms lets it lapse. The
        // table then pairs the lapsed share and its own token with status 410, and the live share
        // and a wrong token with status 403.
        JSONObject expired = open(1);
        JSONObject other = open(600);
        Thread.sleep(1100);
        for (Object[] run : new Object[][]{ { expired, expired.getString("tok"), 410 },
                                            { other, "not-its-tok", 403 } }) {
            JSONObject share = (JSONObject) run[0];
            ServiceController<LiveService> svc = startLive(share, (String) run[1],
                    System.currentTimeMillis() + 600_000);
            // Called directly on the service, so no location listener is involved.
            svc.get().onLocationChanged(fix(13.75, 100.5, 8, System.currentTimeMillis()));
            await(() -> shadowOf(svc.get()).isStoppedBySelf());
            // The extra 300 ms gives any late request time to reach the server. The count of
            // exactly one then shows that nothing followed the refused send.
            Thread.sleep(300);
            JSONArray got = got(share);
            assertEquals(1, got.length());
            assertEquals(run[2], got.getJSONObject(0).getInt("code"));
            assertEquals("", bridge.liveState());
        }
    }

    @Test
    public void untilAlreadyPastNeverStarts() throws Exception {
        JSONObject share = open(600);
        // An end time already one second in the past: the service must stop itself without ever
        // posting a foreground notification.
        ServiceController<LiveService> svc = startLive(share, share.getString("tok"),
                System.currentTimeMillis() - 1000);
        assertNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("", bridge.liveState());
    }

    @Test
    public void fixesAreFilteredAndThrottled() throws Exception {
        JSONObject share = open(600);
        LiveService svc = startLive(share, share.getString("tok"), System.currentTimeMillis() + 600_000).get();
        long t = System.currentTimeMillis();
        svc.onLocationChanged(fix(13.75, 100.5, 10, t));              // first: sent
        svc.onLocationChanged(fix(13.7503, 100.5, 10, t + 1000));     // 33 m, but under 4 s
        // Waits for the first send only.
        await(() -> got(share).length() == 1);
        // Waiting just over 4 s of real time takes the later fixes past the 4 s window named
        // above, so only the accuracy and distance rules decide them.
        Thread.sleep(4100);
        svc.onLocationChanged(fix(13.751, 100.5, 16, t + 2000));      // worse than 1.5 x 10 m
        svc.onLocationChanged(fix(13.75005, 100.5, 14, t + 3000));    // 6 m moved, under 15 s
        svc.onLocationChanged(fix(13.7504, 100.5, 10, t + 4000));     // 44 m moved: sent
        await(() -> got(share).length() == 2);
        // After the second send arrives, a further 300 ms shows that no third send follows.
        Thread.sleep(300);
        JSONArray got = got(share);
        assertEquals(2, got.length());
        assertEquals(13.7504, got.getJSONObject(1).getJSONObject("body").getDouble("lat"), 1e-6);
    }
}
