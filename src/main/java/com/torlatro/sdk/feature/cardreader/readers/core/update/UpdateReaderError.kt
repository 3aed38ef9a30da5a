/*
 * Lists the causes a reader update can fail with; UpdateReaderStates.Failed and DatecsReader's
 * UpdateFailed each carry one.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

/**
 * Why a reader software update failed.
 */
enum class UpdateReaderError {
    EmptyDescriptor,
    EmptyResponse,
    BackendError,
    EmptyContext,
    EmptyPayload,
    EmptyCommands,
    UnsupportedConversation,
    NetworkError,
    AuthRequired,
}
