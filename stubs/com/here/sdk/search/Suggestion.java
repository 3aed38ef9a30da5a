package com.here.sdk.search;

/**
 * Stand-in for the HERE SDK (see SearchEngine): one suggestion, with its place if it has one.
 */
public class Suggestion {
    private final Place place;

    public Suggestion(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
