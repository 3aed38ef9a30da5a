package com.torlatro.sdk.feature.cardreader.readers.core.transport

import kotlinx.coroutines.flow.StateFlow

/**
 * The current value of something that follows a reader's transports, such as the active
 * transport or the connections.
 */
typealias TransportTypesState<T> = StateFlow<T>
