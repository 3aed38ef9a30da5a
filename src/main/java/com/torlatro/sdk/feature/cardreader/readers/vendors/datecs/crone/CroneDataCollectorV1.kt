/*
 * Turns the bytes collected from a V1 reader straight into a command, with no container.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Gathers one command of a V1 reader, which sends commands without a container.
 */
class CroneDataCollectorV1 : CroneDataCollector<CroneCommand>() {
    override fun build(): CroneCommand = CroneCommand.wrap(command)
}
