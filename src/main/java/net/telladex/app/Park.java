/*
 * Holds one parked position as public mutable fields: coordinates with accuracy and time, how it
 * was recorded, the vehicle kind, whether and when it was left, a note with a level, and a trail
 * of points.
 */
package net.telladex.app;

import java.util.ArrayList;

/**
 * One parked bike or car.
 */
public final class Park {
    public double lat, lng, acc;
    public long   t;
    public String how = GUESSED;
    public String vehicle = BIKE;
    public int    left;
    public long   leftT;

    public static final String GUESSED = "guessed";
    public static final String TOLD    = "told";
    public static final String CAR     = "car";
    public static final String BIKE    = "bike";

    /** Points along the way: (lat, lng, t). */
    public ArrayList<double[]> trail = new ArrayList<>();

    public String note = "";
    public String level = "";

    public Park() {}

    public Park(double lat, double lng, double acc, long t, String how, String vehicle) {
        this.lat = lat; this.lng = lng; this.acc = acc; this.t = t;
        // Any vehicle other than exactly CAR becomes BIKE, so null gives BIKE; the trail starts
        // with the park's own point, its time stored as a double.
        this.how = how; this.vehicle = CAR.equals(vehicle) ? CAR : BIKE;
        trail.add(new double[]{ lat, lng, t });
    }
}
