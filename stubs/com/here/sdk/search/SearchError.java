package com.here.sdk.search;

/**
 * Stand-in for the HERE SDK (see SearchEngine): why a search failed.
 */
public enum SearchError {
    /**
     * Only this one value exists here, unlike the HERE SDK's SearchError, which has many.
     */
    SERVICE_UNAVAILABLE
}
