/*
 * register also takes the model, so a manager can treat readers of different models differently.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Follows the state of every paired reader and commands it: each reader is registered under its
 * tag when it is saved or restored, and forgotten when it is removed.
 */
interface ReaderStateManager {
    fun register(tag: String, model: ReaderModel, reader: Reader)

    fun forget(tag: String)
}
