package com.here.sdk.core.errors;

/**
 * Stand-in for the HERE SDK (see com.here.sdk.core.GeoCoordinates): an engine could not be made.
 */
public class InstantiationErrorException extends Exception {
    public InstantiationErrorException(String message) {
        super(message);
    }
}
