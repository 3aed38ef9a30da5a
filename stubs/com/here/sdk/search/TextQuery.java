package com.here.sdk.search;

import com.here.sdk.core.GeoCoordinates;

/**
 * Stand-in for the HERE SDK (see SearchEngine): a text to search for near a point.
 */
public class TextQuery {
    public final String query;
    public final Area area;

    public TextQuery(String query, Area area) {
        this.query = query;
        this.area = area;
    }

    public static class Area {
        public final GeoCoordinates center;

        public Area(GeoCoordinates center) {
            this.center = center;
        }
    }
}
