/*
 * Does the same as V2: the bytes collected from a V3 reader become a response container.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Gathers one response container of a V3 reader.
 */
class CroneDataCollectorV3 : CroneDataCollector<ResponseContainer>() {
    override fun build(): ResponseContainer = ResponseContainer.wrap(command)
}
