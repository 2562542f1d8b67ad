package com.valnera.location;

import android.location.Location;

public class CoordinateUtil {

    /**
     * Distance between two fixes in metres.
     */
    public static double getLongDistance(Location from, Location to) {
        return from.distanceTo(to);
    }
}
