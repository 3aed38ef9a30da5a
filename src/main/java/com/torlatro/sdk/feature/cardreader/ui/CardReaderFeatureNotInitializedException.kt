/*
 * Thrown whenever the card reader feature is used before internalInit has run.
 */
package com.torlatro.sdk.feature.cardreader.ui

class CardReaderFeatureNotInitializedException :
    RuntimeException("ZalsaVel SDK must be initialized before")
