/*
 * The reader models, saved by constant name, so renaming a constant makes a saved type read back
 * as null.
 */
package com.fenvevo.merchant.reader.models

/**
 * A card reader of the merchant.
 */
class Reader {

    /** The reader models. */
    enum class Type {
        AIR,
        SOLO,
        THREE_G,
        SOLO_UL,
        PIN_PLUS,
        PIN_PLUS_CLESS,
        PIN_PLUS_LITE,
        AIR_LITE,
    }
}
