/*
 * Builds the app's display strings: fixed titles, plus titles that put the place, vehicle and
 * elapsed time after fixed prefixes.
 */
package net.telladex.app;

public final class ParkText {
    public static final String IDLE_TITLE = "\u0e21\u0e14\u0e41\u0e14\u0e07\u0e08\u0e33\u0e17\u0e35\u0e48\u0e08\u0e2d\u0e14\u0e43\u0e2b\u0e49 \u00b7 Mot Dang remembers where you park";
    public static final String GUESS_TEXT = "\u0e41\u0e15\u0e30\u0e14\u0e39\u0e27\u0e48\u0e32\u0e08\u0e2d\u0e14\u0e15\u0e23\u0e07\u0e44\u0e2b\u0e19 \u00b7 Tap to see where.";

    private ParkText() {
    }

    // Formats a duration given in milliseconds as minutes, hours or days.
    public static String elapsed(long millis) {
        // Negative input is clamped to zero, and division truncates, so 59999 ms gives "0 min".
        long minutes = Math.max(0L, millis) / 60000L;
        if (minutes < 60L) {
            return minutes + " min";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            long rem = minutes % 60L;
            // Pads minutes to two digits, so 125 minutes gives "2 h 05 min".
            return hours + " h " + (rem < 10L ? "0" : "") + rem + " min";
        }
        // Leftover minutes are dropped here, so 1500 minutes (25 hours) gives "1 d 1 h".
        return (hours / 24L) + " d " + (hours % 24L) + " h";
    }

    public static String ongoingTitle(String vehicle, String place, long elapsedMillis) {
        // Any vehicle other than exactly "car", null included, shows as Bike.
        return "\u0e23\u0e16\u0e08\u0e2d\u0e14\u0e2d\u0e22\u0e39\u0e48 \u00b7 " + (Park.CAR.equals(vehicle) ? "Car" : "Bike") + " parked " + place + " \u00b7 " + elapsed(elapsedMillis);
    }

    public static String guessTitle(String place) {
        return "\u0e08\u0e2d\u0e14\u0e15\u0e23\u0e07\u0e19\u0e35\u0e49 " + place + " \u00b7 Parked here " + place;
    }
}
