package com.here.sdk.core;

/**
 * Stand-in for the HERE SDK (see GeoCoordinates): the language of search results.
 */
public enum LanguageCode {
    /**
     * Only EN_GB exists here, unlike the HERE SDK's LanguageCode, which lists many languages.
     */
    EN_GB
}
