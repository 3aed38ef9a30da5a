package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

/**
 * Watches for the pinpad turning off; it starts watching as soon as it is built.
 */
internal interface PinpadOffListener
