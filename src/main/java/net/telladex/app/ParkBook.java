package net.telladex.app;

import java.util.ArrayList;

/**
 * The whole parking memory: one current park and the history, newest first.
 */
public final class ParkBook {

    /** Older history entries beyond this count are dropped. */
    public static final int MAX_HISTORY = 60;
    /** Only this many newest past parks keep their full trail. */
    public static final int TRAIL_KEEP = 3;

    public Park current;
    public final ArrayList<Park> history = new ArrayList<>();

    /** A new position arriving: the old one becomes history. */
    public Park add(Park p) {
        if (current != null) history.add(0, current);   // newest first
        current = p;
        trim();
        return p;
    }

    /** Marks the current park as left and moves it to history. Returns what left. */
    public Park leave(long at) {
        if (current == null) return null;
        Park left = current;
        left.left = 1;
        left.leftT = at;
        current = null;
        history.add(0, left);
        trim();
        return left;
    }

    /**
     * Drops a guessed current park; the newest history entry that was not
     * left becomes current again. A matchTime other than 0 must equal the
     * current park's time. Returns whether anything was removed.
     */
    public boolean notMine(long matchTime) {
        if (current == null || !Park.GUESSED.equals(current.how)) return false;
        if (matchTime != 0 && current.t != matchTime) return false;
        current = null;
        if (!history.isEmpty() && history.get(0).left == 0) current = history.remove(0);
        return true;
    }

    /** Sets the note on the current position only. */
    public boolean setNote(String text, String level) {
        if (current == null) return false;
        current.note = clip(text, 300);
        current.level = clip(level, 20);
        return true;
    }

    /** Append a visited point to the current position's trail, if its time matches. */
    public boolean addTrail(long forT, double lat, double lng, long fixT) {
        if (current == null || current.t != forT) return false;
        current.trail.add(new double[]{ lat, lng, fixT });
        return true;
    }

    /** Caps the history; past parks beyond TRAIL_KEEP keep only their first point. */
    private void trim() {
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
        for (int i = TRAIL_KEEP; i < history.size(); i++) {
            Park p = history.get(i);
            if (p.trail.size() > 1) {
                ArrayList<double[]> anchor = new ArrayList<>();
                anchor.add(p.trail.get(0));
                p.trail = anchor;
            }
        }
    }

    static String clip(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }
}
