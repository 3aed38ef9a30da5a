package com.here.sdk.core;

/**
 * Stand-in for the HERE SDK (proprietary, served by no registry): a point in degrees.
 */
public final class GeoCoordinates {
    public double latitude;
    public double longitude;

    public GeoCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
