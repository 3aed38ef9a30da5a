/*
 * Wraps the bytes collected from a V2 reader as a response container.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Gathers one response container of a V2 reader.
 */
class CroneDataCollectorV2 : CroneDataCollector<ResponseContainer>() {
    override fun build(): ResponseContainer = ResponseContainer.wrap(command)
}
