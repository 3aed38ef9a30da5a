/*
 * isCardPresented is true for inserted, swiped and contactless reads, and false for NotPresented
 * and Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Whether a card is in the reader, and how it was presented.
 */
enum class CardPresenceState(val isCardPresented: Boolean) {
    Unknown(false),
    NotPresented(false),
    CardInserted(true),
    CardSwiped(true),
    CtlsCardRead(true),
}
