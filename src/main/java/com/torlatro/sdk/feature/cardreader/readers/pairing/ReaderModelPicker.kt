package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on first use and then shared.
 */
private val log by lazy { Log["ReaderModelPicker"] }

internal val Log.Companion.readerModelPicker get() = log
