/*
 * A state machine that turns location fixes, coarse fixes, motion hints and step events into
 * rides, stops and parks. Each input first updates its buffers, then tick applies the timeouts,
 * and every state change goes through enter, which reports it to the Listener. Good fixes gather
 * in a two-minute window: vehicleMoving reads it to start a ride, and derive reads it to fill in
 * missing speeds. A slow fix while riding records the stop and collects candidates until
 * walkedAway sees a step burst; confirm then stores the remembered park and starts a trail from
 * the stop.
 */
package net.telladex.app;

import java.util.ArrayList;

/**
 * Turns a stream of observations into parking events. Pure Java — it never
 * touches Android classes.
 *
 * <h3>States</h3>
 * <pre>
 *   IDLE ──motion──► PROBE ──moving──► RIDING ──slow──► MAYBE_PARKED
 *     ▲                │                  ▲                  │      │
 *     └── timeout ─────┘                  └── moving again ──┘  walk-off
 *                                                                  │
 *                                                               PARKED
 * </pre>
 *
 * <p>A stop is only confirmed once it is at least SLOW_MS old and a burst of
 * STEPS steps fits inside STEPS_SPAN_MS, so a vehicle waiting at traffic
 * lights is not taken for a park.
 *
 * <p>Time is always passed in, never read from a clock.
 */
public final class ParkDetector {

    public enum State { IDLE, PROBE, RIDING, MAYBE_PARKED, PARKED }

    public interface Listener {
        void onTrailPoint(double lat, double lng, long t);
        void onTrailEnd(long t);

        /** A ride started at the remembered park; it has been dropped. */
        void onLeft(long t);

        /** Confirmed parking. lat/lng is the fix where the stop began. */
        void onParked(double lat, double lng, double acc, long t);

        void onState(State from, State to, long t);
    }

    // ── tuning ──────────────────────────────────────────────────────────────

    /** Reject any fix worse than this. */
    public static final double MAX_ACC = 50;

    /** Observation window kept in the buffer; also the probe timeout. */
    public static final long PROBE_MS = 2 * 60_000L;

    /** Fix speeds above this in the window ⇒ vehicle. */
    public static final double RIDE_SPEED = 5.0;
    /**
     * Number of fixes whose provider-reported speed exceeds RIDE_SPEED that vehicleMoving needs
     * inside RIDE_WINDOW_MS to call it a ride.
     */
    public static final int RIDE_FIXES = 3;

    /** …or, where the provider reports no speed, an implied speed above
     * RIDE_SPEED over at least RIDE_MIN_SPAN_MS inside this window ⇒ vehicle. */
    public static final long RIDE_WINDOW_MS = 60_000L;
    /**
     * Shortest time between the first and last fix before the implied-speed test in vehicleMoving
     * is tried.
     */
    public static final long RIDE_MIN_SPAN_MS = 30_000L;

    /** No good fix for this long while riding ⇒ back to IDLE. */
    public static final long RIDE_SILENT_MS = 10 * 60_000L;

    /** Slower than this ⇒ stopped. */
    public static final double SLOW_SPEED = 1.7;
    /** Between SLOW_SPEED and this, a fix still counts as walking if steps
     * back it up. */
    public static final double WALK_SPEED_MAX = 3.5;
    /** Walk-off needs STEPS steps inside STEPS_SPAN_MS. */
    public static final int STEPS = 12;
    /**
     * A burst of STEPS steps must have its first and last step no more than this far apart.
     */
    public static final long STEPS_SPAN_MS = 30_000L;
    /** Earliest a stop can be confirmed. */
    public static final long SLOW_MS = 60_000L;
    /** Give up on an unconfirmed stop after this. */
    public static final long MAYBE_MAX_MS = 15 * 60_000L;

    /** A ride starting within this distance of the remembered park means you
     * left it. */
    public static final double LEFT_M = 150;

    /** Coarse fixes further apart than this count as motion. */
    public static final double COARSE_MOVE_M = 300;

    /** Trail recording caps. */
    public static final long TRAIL_MS = 15 * 60_000L;
    public static final double TRAIL_MAX_M = 1500;
    /**
     * A trail point is emitted only once the position is at least this far from the last emitted
     * point, so GPS jitter at rest adds no length.
     */
    public static final double TRAIL_STEP_M = 20;

    // ── state ───────────────────────────────────────────────────────────────

    private final Listener out;
    private State state = State.IDLE;
    /**
     * Time of the newest accepted fix; onFix drops anything not strictly later, including fixes
     * rejected for accuracy.
     */
    private long t = Long.MIN_VALUE;

    /**
     * Good fixes from the last PROBE_MS, oldest first.
     */
    private final ArrayList<Fix> win = new ArrayList<>();
    /**
     * Step timestamps in arrival order, capped in onStep at 600 entries and 30 minutes.
     */
    private final ArrayList<Long> steps = new ArrayList<>();
    private long probeT;
    /** Where we were when the probe started; a timed-out probe returns there. */
    private State probeFrom = State.IDLE;
    /**
     * Time of the newest fix that passed the accuracy check; RIDING times out from this.
     */
    private long lastGoodT;

    /**
     * First slow fix of the current stop; never null while in MAYBE_PARKED, since tick reads
     * stop.t there.
     */
    private Fix stop;
    /**
     * Fixes gathered since the stop began, the stop fix first; confirm replays them into the
     * trail.
     */
    private final ArrayList<Fix> cand = new ArrayList<>();

    /**
     * Previous coarse fix, the reference point for the next onCoarseFix.
     */
    private Fix coarse;

    /**
     * Trail bookkeeping: start time, accumulated length and last emitted point, which feedTrail
     * measures the next step from.
     */
    private boolean trailOn;
    private long trailT0;
    private double trailLen;
    private double trailLat, trailLng;

    private boolean hasCur;
    private double curLat, curLng;

    public ParkDetector(Listener out) { this.out = out; }

    public State state() { return state; }
    public boolean trailActive() { return trailOn; }
    public boolean hasCurrentPark() { return hasCur; }

    // ── inputs ──────────────────────────────────────────────────────────────

    /** Coarse location fix. */
    public void onCoarseFix(double lat, double lng, double acc, long now) {
        // Coarse fixes only matter while nothing finer is running: in IDLE, or in PARKED once the
        // trail has ended.
        if (state != State.IDLE && !(state == State.PARKED && !trailOn)) return;
        Fix cf = new Fix(lat, lng, acc, Double.NaN, now);
        // Motion needs two coarse fixes at most five minutes apart whose distance beats both 300 m
        // and their combined accuracy, e.g. accuracies of 200 m and 150 m raise the threshold to
        // 350 m.
        if (coarse != null && now - coarse.t <= 5 * 60_000
                && dist(coarse.lat, coarse.lng, lat, lng) > Math.max(COARSE_MOVE_M, coarse.acc + acc)) {
            onMotion(now);
        }
        coarse = cf;
    }

    /** Motion hint from a sensor. */
    public void onMotion(long now) {
        // Remembering probeFrom lets a timed-out probe from PARKED go back to PARKED instead of
        // dropping to IDLE.
        if (state == State.IDLE || (state == State.PARKED && !trailOn)) {
            probeFrom = state;
            probeT = now;
            enter(State.PROBE, now);
        } else if (state == State.PROBE) {
            // Further motion during a probe restarts its timeout.
            probeT = now;
        }
    }

    /** @param speed metres/second if the provider reports it, else Double.NaN */
    public void onFix(double lat, double lng, double acc, double speed, long now) {
        if (now <= t) return; // ignore stale or repeated fixes
        t = now;
        // Written as a negated comparison so a NaN accuracy is also rejected; the timeouts still
        // advance.
        if (!(acc <= MAX_ACC)) { tick(now); return; }

        Fix f = new Fix(lat, lng, acc, speed, now);
        // derive runs before f is added to win, so it measures against older fixes only; raw keeps
        // the provider's value for vehicleMoving.
        f.speed = Double.isNaN(speed) ? derive(f) : speed;

        win.add(f);
        while (!win.isEmpty() && win.get(0).t < now - PROBE_MS) win.remove(0);
        lastGoodT = now;

        switch (state) {
            case IDLE:
            case PROBE:
            case PARKED:
                // A ride can start from IDLE, PROBE or PARKED; a fix that does not start a ride
                // extends the trail only when parked.
                if (vehicleMoving(now)) startRide(now);
                else if (state == State.PARKED) feedTrail(f);
                break;
            case RIDING:
                // Only a known speed can begin a stop, so a ride with no reported or derivable
                // speed never enters MAYBE_PARKED from here.
                if (!Double.isNaN(f.speed) && f.speed < SLOW_SPEED) {
                    stop = f;
                    cand.clear();
                    cand.add(f);
                    enter(State.MAYBE_PARKED, now);
                }
                break;
            case MAYBE_PARKED:
                maybeFix(f);
                break;
        }
        tick(now);
    }

    /** One detected step. */
    public void onStep(long now) {
        steps.add(now);
        // Drops steps from the front until at most 600 remain and none is older than 30 minutes.
        while (steps.size() > 600 || (!steps.isEmpty() && steps.get(0) < now - 30 * 60_000)) {
            steps.remove(0);
        }
        tick(now);
    }

    /** Drive the timeouts of the current state. */
    public void tick(long now) {
        switch (state) {
            case PROBE:
                // Times out when no motion has been reported for PROBE_MS since probeT.
                if (now - probeT > PROBE_MS)
                    enter(probeFrom == State.PARKED ? State.PARKED : State.IDLE, now);
                break;
            case PARKED:
                if (trailOn && now - trailT0 > TRAIL_MS) endTrail(now);
                break;
            case RIDING:
                if (now - lastGoodT > RIDE_SILENT_MS) { // provider stopped talking
                    enter(State.IDLE, now);
                }
                break;
            case MAYBE_PARKED:
                // The give-up check comes first, so a stop older than MAYBE_MAX_MS is dropped even
                // if a walk-off is also present.
                if (now - stop.t > MAYBE_MAX_MS) {
                    drop();
                    enter(State.IDLE, now);
                } else if (now - stop.t >= SLOW_MS && walkedAway()) {
                    confirm(now);
                }
                break;
            default:
        }
    }

    // ── commands from the caller ────────────────────────────────────────────

    public void setCurrentPark(double lat, double lng) {
        hasCur = true;
        curLat = lat;
        curLng = lng;
    }

    /** Resume a trail saved earlier instead of restarting it. */
    public void resumeTrail(long t0, double lat, double lng, double len, long now) {
        // A saved trail is resumed only while a park is remembered and the trail is still within
        // TRAIL_MS of its start.
        if (!hasCur || now - t0 > TRAIL_MS) return;
        trailOn = true;
        trailT0 = t0;
        trailLen = len;
        trailLat = lat;
        trailLng = lng;
        // Entering PARKED directly skips detection, as the park is already known.
        if (state == State.IDLE) enter(State.PARKED, now);
    }

    public void clearCurrentPark(long now) {
        hasCur = false;
        if (trailOn) endTrail(now);
        if (state == State.PARKED) enter(State.IDLE, now);
    }

    /** The rider declared a park themselves, bypassing confirmation. */
    public void parkedByUser(double lat, double lng, long now) {
        hasCur = true;
        curLat = lat;
        curLng = lng;
        // Any stop in progress is discarded, and a running trail is closed before a new one starts
        // at the declared spot.
        drop();
        if (trailOn) endTrail(now);
        startTrail(lat, lng, now);
        enter(State.PARKED, now);
    }

    // ── internals ───────────────────────────────────────────────────────────

    private void enter(State s, long now) {
        // Re-entering the current state is a no-op, so the listener only hears real changes.
        if (s == state) return;
        State prev = state;
        state = s;
        out.onState(prev, s, now);
    }

    private void drop() { stop = null; cand.clear(); }

    /** Implied speed between the newest fix and the latest usable older one. */
    private double derive(Fix f) {
        // Searches newest to oldest for the first fix at least 6 s older; if that one is already
        // more than 45 s old, no speed is derived.
        for (int i = win.size() - 1; i >= 0; i--) {
            Fix p = win.get(i);
            long dt = f.t - p.t;
            if (dt < 6_000) continue; // too close to derive from
            if (dt > 45_000) return Double.NaN;
            double d = dist(p.lat, p.lng, f.lat, f.lng);
            // Both accuracies are half-subtracted from the distance before dividing by time; e.g.
            // 200 m with accuracies 10 and 20 over 20 s gives 185 / 20 = 9.25 m/s.
            return Math.max(0, d - (p.acc + f.acc) * 0.5) / (dt / 1000.0);
        }
        return Double.NaN;
    }

    /** Per-fix evidence in the trailing window, then implied-speed fallback. */
    private boolean vehicleMoving(long now) {
        ArrayList<Fix> span = new ArrayList<>();
        int fast = 0, unknown = 0;
        for (Fix q : win) {
            if (q.t < now - RIDE_WINDOW_MS) continue;
            span.add(q);
            // Counts only raw provider speeds; derived speeds never add to fast.
            if (Double.isNaN(q.raw)) unknown++;
            else if (q.raw > RIDE_SPEED) fast++;
        }
        if (fast >= RIDE_FIXES) return true;
        // The fallback is used only when some fixes in the window lack a provider speed and there
        // are at least RIDE_FIXES of them.
        if (unknown == 0 || span.size() < RIDE_FIXES) return false;
        Fix first = span.get(0);
        Fix last = span.get(span.size() - 1);
        Fix mid = span.get(span.size() / 2);
        long dt = last.t - first.t;
        if (dt < RIDE_MIN_SPAN_MS) return false;
        // Distance a vehicle at RIDE_SPEED would cover, e.g. 40 s gives 200 m; the middle fix must
        // then be over 60 m from each end.
        double leg = RIDE_SPEED * dt / 1000.0;
        if (dist(first.lat, first.lng, last.lat, last.lng) <= leg) return false;
        // The middle fix must sit well away from both ends, so a single jumpy
        // fix cannot fake a ride.
        return dist(first.lat, first.lng, mid.lat, mid.lng) > leg * 0.3
                && dist(mid.lat, mid.lng, last.lat, last.lng) > leg * 0.3;
    }

    private void startRide(long now) {
        // A ride whose first fix in the window lies within LEFT_M of the
        // remembered park means you drove off from it.
        Fix first = null;
        // The oldest fix still inside RIDE_WINDOW_MS stands for where the ride began.
        for (Fix q : win) { if (q.t >= now - RIDE_WINDOW_MS) { first = q; break; } }
        if (trailOn) endTrail(now);
        boolean left = hasCur && first != null
                && dist(first.lat, first.lng, curLat, curLng) <= LEFT_M;
        if (left) hasCur = false;
        drop();
        enter(State.RIDING, now);
        // onLeft is sent after the RIDING transition, with the remembered park already cleared.
        if (left) out.onLeft(now);
    }

    private void maybeFix(Fix f) {
        double s = f.speed;
        // A fix without any speed can neither cancel nor confirm the stop.
        if (Double.isNaN(s)) { cand.add(f); return; } // no speed: keep as candidate

        if (s >= RIDE_SPEED) { cancelStop(f.t); return; }
        // Between SLOW_SPEED and WALK_SPEED_MAX a fix counts as walking only with at least 8 steps
        // in the previous 15 s; at WALK_SPEED_MAX or above it always resumes the ride.
        if (s >= SLOW_SPEED && (s >= WALK_SPEED_MAX
                || stepsInLast(f.t, 15_000) < 8)) {
            cancelStop(f.t); return;
        }
        cand.add(f);
    }

    private void cancelStop(long now) { drop(); enter(State.RIDING, now); }

    private int stepsInLast(long now, long span) {
        int n = 0;
        for (long s : steps) if (s > now - span && s <= now) n++;
        return n;
    }

    /** STEPS steps inside STEPS_SPAN_MS, counting only steps from just before
     * the stop onwards. */
    private boolean walkedAway() {
        ArrayList<Long> s = new ArrayList<>();
        // Steps from up to 3 s before the stop are kept, so a walk starting right at the stop
        // counts.
        for (long x : steps) if (x >= stop.t - 3_000) s.add(x);
        // Slides over each run of STEPS consecutive steps; e.g. steps at 0 s to 22 s, every 2 s,
        // fit because the 12th is 22 s after the first.
        for (int i = 0; i + STEPS <= s.size(); i++) {
            if (s.get(i + STEPS - 1) - s.get(i) <= STEPS_SPAN_MS) return true;
        }
        return false;
    }

    private void confirm(long now) {
        Fix spot = stop;
        // Copied before drop clears cand.
        ArrayList<Fix> tail = new ArrayList<>(cand);
        drop();

        // The stop's own fix, not the latest fix, becomes the remembered park, and the trail is
        // timed from the stop's time, so TRAIL_MS counts from the stop.
        hasCur = true;
        curLat = spot.lat;
        curLng = spot.lng;

        // Start the trail at the stop itself.
        startTrail(spot.lat, spot.lng, spot.t);
        enter(State.PARKED, now);
        out.onParked(spot.lat, spot.lng, spot.acc, spot.t);

        // Replays the candidates gathered while waiting, skipping the stop fix that opens the
        // trail; a long wait may end the trail during this replay.
        for (Fix q : tail) if (q != spot) feedTrail(q);
    }

    private void startTrail(double lat, double lng, long now) {
        trailOn = true;
        trailT0 = now;
        trailLen = 0;
        trailLat = lat;
        trailLng = lng;
    }

    private void feedTrail(Fix f) {
        if (!trailOn) return;
        // Age and length caps both end the trail through endTrail, which reports onTrailEnd only
        // once.
        if (f.t - trailT0 > TRAIL_MS) { endTrail(f.t); return; }
        double d = dist(trailLat, trailLng, f.lat, f.lng);
        if (d < TRAIL_STEP_M) return;
        trailLen += d;
        trailLat = f.lat;
        trailLng = f.lng;
        out.onTrailPoint(f.lat, f.lng, f.t);
        // The length cap is checked after emitting, so the point that crosses TRAIL_MAX_M is still
        // reported.
        if (trailLen >= TRAIL_MAX_M) endTrail(f.t);
    }

    private void endTrail(long now) {
        if (!trailOn) return;
        trailOn = false;
        out.onTrailEnd(now);
    }

    public static double dist(double aLat, double aLng, double bLat, double bLng) {
        // Flat-earth approximation at 111,320 m per degree, with longitude scaled by the cosine of
        // the mean latitude; e.g. 0.001° of latitude gives about 111 m.
        double dy = (bLat - aLat) * 111_320.0;
        double dx = (bLng - aLng) * 111_320.0 * Math.cos(Math.toRadians((aLat + bLat) / 2.0));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static final class Fix {
        final double lat, lng, acc, raw;
        double speed;
        final long t;
        Fix(double lat, double lng, double acc, double raw, long t) {
            this.lat = lat;
            this.lng = lng;
            this.acc = acc;
            this.raw = raw;
            this.t = t;
        }
    }
}
