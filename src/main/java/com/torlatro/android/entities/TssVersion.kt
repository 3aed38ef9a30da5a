/*
 * Single-value enum, so V2 is the only TSS version a value can hold.
 */
package com.torlatro.android.entities

enum class TssVersion {
    V2
}
