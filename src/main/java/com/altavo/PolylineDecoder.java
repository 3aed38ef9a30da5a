/*
 * Walks the string once, reading a latitude then a longitude delta per point and adding them to
 * running integer totals.
 */
package com.altavo;

import java.util.ArrayList;
import java.util.List;

/** Decodes the encoded polyline format of route answers (5 decimals per coordinate). */
public class PolylineDecoder {

    public static class Point {
        public final double lat;
        public final double lng;

        Point(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static List<Point> decode(String encoded) {
        List<Point> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each char minus 63 gives six bits: the low five are data and bit 0x20 means
                    // another chunk follows; chunks stack lowest first.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit marks a negative value: result 3 gives ~1 = -2, result 4 gives 2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Totals are kept scaled by 1e5, e.g. 3850000 becomes 38.5.
            points.add(new Point(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
