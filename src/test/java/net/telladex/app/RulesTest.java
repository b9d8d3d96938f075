/*
 * Plain JUnit tests, without Robolectric, of the rules underneath the app: Links routing, ParkBook
 * history and notes, the ParkStore JSON round trip, ParkText.elapsed and ParkDetector's state
 * machine. The detector tests share one detector whose listener appends each callback to heard.
 * The order of state changes and events can then be compared as one list. Times are plain
 * milliseconds, and positions are metres converted with M.
 */
package net.telladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on, each part by itself. */
public class RulesTest {

    @Test
    public void pageForRoutesSharesViewsAndTheRestToStart() {
        String send = "android.intent.action.SEND", view = "android.intent.action.VIEW";
        // A send with blank text goes to START even though a URL is passed alongside it.
        assertEquals(Links.START, Links.pageFor(send, "https://livemap.example/x", " ", null));
        assertEquals("https://livemap.example", Links.pageFor(view, "https://livemap.example", null, null));
        // A host that only begins with the site's name, a market link and a null action all fall
        // back to START.
        assertEquals(Links.START, Links.pageFor(view, "https://livemap.example.other.example/", null, null));
        assertEquals(Links.START, Links.pageFor(view, "market://details?id=x", null, null));
        assertEquals(Links.START, Links.pageFor(null, null, "text", null));
        // An upper-case GEO scheme is accepted; only q is kept, decoded and re-encoded, and z and
        // x are dropped.
        assertEquals("https://livemap.example/map.html?st=Wat+Pho",
                Links.pageFor(view, "GEO:0,0?z=10&q=Wat%20Pho&x=1", null, null));
        assertEquals("geo:13.7,100.5?q=Wat+Pho", Links.geo("geo:13.7,100.5?q=Wat+Pho"));
        assertEquals("geo:13.7,100.5", Links.geo("geo:13.7,100.5"));
        String longText = "a".repeat(600);
        // 600 characters are clipped to 500, and a blank subject adds no sn.
        assertEquals("https://livemap.example/map.html?st=" + "a".repeat(500), Links.map(longText, " "));
    }

    /**
     * Builds a told bike park at the base point with trailPoints - 1 extra points stepping east,
     * each timed t + i. The size checks below expect trailPoints points in all.
     */
    private static Park park(long t, int trailPoints) {
        Park p = new Park(13.7, 100.5, 5, t, Park.TOLD, Park.BIKE);
        for (int i = 1; i < trailPoints; i++) p.trail.add(new double[]{ 13.7, 100.5 + i * 0.001, t + i });
        return p;
    }

    @Test
    public void bookKeepsNewestFirstCapsHistoryAndTrimsOldTrails() {
        ParkBook book = new ParkBook();
        // Adding parks for t = 0 to 62 leaves 62 current and history newest first from 61 down to
        // 2, so parks 0 and 1 have fallen off.
        for (int t = 0; t < 63; t++) book.add(park(t, 3));
        assertEquals(62, book.current.t);
        assertEquals(ParkBook.MAX_HISTORY, book.history.size());
        assertEquals(61, book.history.get(0).t);
        assertEquals(2, book.history.get(ParkBook.MAX_HISTORY - 1).t);
        // History entries from index TRAIL_KEEP on keep one trail point; earlier ones keep all
        // three.
        assertEquals(3, book.history.get(ParkBook.TRAIL_KEEP - 1).trail.size());
        assertEquals(1, book.history.get(ParkBook.TRAIL_KEEP).trail.size());
        // A trail point is taken only when its t matches the current park's t.
        assertTrue(book.addTrail(62, 13.8, 100.6, 99));
        assertFalse(book.addTrail(61, 13.8, 100.6, 99));
        assertEquals(4, book.current.trail.size());
    }

    @Test
    public void notMineDropsOnlyTheMatchingGuessAndRestoresAParkNotLeft() {
        ParkBook book = new ParkBook();
        book.add(park(1, 1));
        // A told park is never dropped by notMine.
        assertFalse(book.notMine(0));                   // told, not a guess
        Park guess = park(2, 1);
        guess.how = Park.GUESSED;
        book.add(guess);
        // A wrong time is refused. The matching time drops the guess and restores park 1 as
        // current, leaving history empty.
        assertFalse(book.notMine(3));
        assertTrue(book.notMine(2));
        assertEquals(1, book.current.t);
        assertTrue(book.history.isEmpty());

        // Here the park before the guess was left, so dropping the guess leaves no current park
        // and only the left park in history.
        book.leave(5);
        book.add(guess);
        assertTrue(book.notMine(0));
        assertNull(book.current);
        assertEquals(1, book.history.size());
    }

    @Test
    public void notesAreTrimmedClippedAndNeedAPark() {
        ParkBook book = new ParkBook();
        assertFalse(book.setNote("x", "1"));
        book.add(park(1, 1));
        // The note is trimmed and then clipped to 300 characters, and the level to 20. clip turns
        // null into "".
        assertTrue(book.setNote("  " + "n".repeat(400), "L".repeat(30)));
        assertEquals(300, book.current.note.length());
        assertEquals(20, book.current.level.length());
        assertEquals("", ParkBook.clip(null, 5));
    }

    @Test
    public void storedParkComesBackAsItWas() throws Exception {
        // The round trip rounds lat to six decimals and acc to whole metres (7.6 becomes 8). leftT
        // is written only once it is set.
        Park p = park(1_700_000_000_000L, 2);
        p.lat = 10.7769123;
        p.acc = 7.6;
        p.vehicle = Park.CAR;
        p.note = "gate 2";
        p.level = "B1";
        JSONObject kept = ParkStore.json(p);
        assertFalse(kept.has("leftT"));
        Park back = ParkStore.park(new JSONObject(kept.toString()));
        assertEquals(10.776912, back.lat, 0);
        assertEquals(8, back.acc, 0);
        assertEquals(p.t, back.t);
        assertEquals(Park.CAR, back.vehicle);
        assertEquals("gate 2", back.note);
        assertEquals("B1", back.level);
        assertEquals(2, back.trail.size());
        assertEquals(p.t + 1, (long) back.trail.get(1)[2]);
        p.left = 1;
        p.leftT = 42;
        assertEquals(42, ParkStore.park(ParkStore.json(p)).leftT);
    }

    @Test
    public void elapsedShowsMinutesHoursOrDays() {
        // Under a minute or negative gives "0 min". 125 minutes gives "2 h 05 min", and 1500
        // minutes, which is 25 h, gives "1 d 1 h".
        assertEquals("0 min", ParkText.elapsed(59_999));
        assertEquals("0 min", ParkText.elapsed(-5));
        assertEquals("2 h 05 min", ParkText.elapsed(125 * 60_000L));
        assertEquals("1 d 1 h", ParkText.elapsed(1500 * 60_000L));
    }

    // --- ParkDetector ---

    private final List<String> heard = new ArrayList<>();
    /**
     * Records every callback in call order; onState keeps only the new state's name.
     */
    private final ParkDetector detector = new ParkDetector(new ParkDetector.Listener() {
        public void onTrailPoint(double lat, double lng, long t) { heard.add("trail"); }
        public void onTrailEnd(long t) { heard.add("trail end"); }
        public void onLeft(long t) { heard.add("left"); }
        public void onParked(double lat, double lng, double acc, long t) { heard.add("parked " + t); }
        public void onState(ParkDetector.State from, ParkDetector.State to, long t) { heard.add(to.name()); }
    });

    private static final double M = 1 / 111_320.0;

    /** Fixes at 10 m/s every four seconds, going north from a point so many metres north. */
    private void ride(long from, double north, int count) {
        // Each fix is 40 m further north and 4 s later than the last, 10 m/s, with accuracy 5 and
        // speed 10.
        for (int i = 0; i < count; i++) detector.onFix(13.7 + (north + i * 40) * M, 100.5, 5, 10, from + i * 4_000L);
    }

    @Test
    public void probeTimesOutToWhereItStarted() {
        // Two motion events 100 s apart enter PROBE. It is still PROBE at 200 000 and back to IDLE
        // just after 220 000.
        detector.onMotion(0);
        detector.onMotion(100_000);
        detector.tick(200_000);
        assertEquals(ParkDetector.State.PROBE, detector.state());
        detector.tick(220_001);
        assertEquals(ParkDetector.State.IDLE, detector.state());
        // With a current park and a resumed trail, motion keeps PARKED. After TRAIL_MS the trail
        // ends. A later probe that times out returns to PARKED, where it started.
        detector.setCurrentPark(13.7, 100.5);
        detector.resumeTrail(300_000, 13.7, 100.5, 0, 300_000);
        detector.onMotion(301_000);        // a trail is still followed
        assertEquals(ParkDetector.State.PARKED, detector.state());
        detector.tick(300_000 + ParkDetector.TRAIL_MS + 1);
        detector.onMotion(1_300_000);
        detector.tick(1_300_000 + ParkDetector.PROBE_MS + 1);
        assertEquals(List.of("PROBE", "IDLE", "PARKED", "trail end", "PROBE", "PARKED"), heard);
    }

    @Test
    public void shortStopsAndStopsWithoutAWalkMakeNoPark() {
        // Fixes with accuracy 51 or NaN produce no callback at all.
        detector.onFix(13.7, 100.5, 51, 20, 0);           // too rough: ignored
        detector.onFix(13.7, 100.5, Double.NaN, 20, 1);
        ride(10_000, 0, 3);
        assertEquals(ParkDetector.State.RIDING, detector.state());
        // A slow fix after the ride gives MAYBE_PARKED. After 12 steps, a 2.5 m/s fix returns to
        // RIDING. A second stop left past MAYBE_MAX_MS ends in IDLE.
        detector.onFix(13.71, 100.5, 5, 0.5, 30_000);       // lights
        for (int s = 0; s < 12; s++) detector.onStep(32_000 + s * 1_000);
        assertEquals(ParkDetector.State.MAYBE_PARKED, detector.state());
        detector.onFix(13.71, 100.5, 5, 2.5, 60_000);       // off again, too few steps to be a walk
        assertEquals(ParkDetector.State.RIDING, detector.state());
        detector.onFix(13.72, 100.5, 5, 0.5, 100_000);
        detector.tick(100_000 + ParkDetector.MAYBE_MAX_MS + 1);
        assertEquals(List.of("RIDING", "MAYBE_PARKED", "RIDING", "MAYBE_PARKED", "IDLE"), heard);
    }

    @Test
    public void rideWithoutReportedSpeedIsFoundFromDistance() {
        // Five fixes 10 s apart with no speed, where the middle one jumps back to the start, leave
        // the detector IDLE. Five more fixes at 100 m per 10 s, that is 10 m/s, make it RIDING.
        for (int i = 0; i <= 4; i++) detector.onFix(13.7 + (i == 2 ? 0 : i * 100) * M, 100.5, 5, Double.NaN, i * 10_000L);
        assertEquals(ParkDetector.State.IDLE, detector.state());    // one jumpy fix: the middle sits still
        for (int i = 5; i <= 9; i++) detector.onFix(13.7 + i * 100 * M, 100.5, 5, Double.NaN, i * 10_000L);
        assertEquals(ParkDetector.State.RIDING, detector.state());
    }

    @Test
    public void rideFromTheParkLeavesIt() {
        // A park set by the user at time 0 gives PARKED. Riding from it records a trail point,
        // ends the trail, switches to RIDING and reports left, and the current park is gone.
        detector.parkedByUser(13.7, 100.5, 0);
        ride(600_000, 0, 3);
        assertEquals(List.of("PARKED", "trail", "trail end", "RIDING", "left"), heard);
        assertFalse(detector.hasCurrentPark());
    }
}
