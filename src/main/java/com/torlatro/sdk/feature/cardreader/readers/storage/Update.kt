package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

/**
 * A reader software update kept on disk: its commands, the conversation context they belong to
 * and the hash the backend gave them.
 */
internal data class Update(
    val context: String,
    val commands: List<ParametrisedCommand>,
    val hash: String
)
