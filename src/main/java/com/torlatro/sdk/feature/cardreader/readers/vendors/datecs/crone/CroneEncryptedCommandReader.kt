/*
 * Reads one ResponseContainer per call and is closed as a Closeable.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import java.io.Closeable

interface CroneEncryptedCommandReader : Closeable {
    fun read(): ResponseContainer?
}
