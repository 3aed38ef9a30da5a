/*
 * Two taxation modes, INCLUSIVE and EXCLUSIVE, with no data or behaviour attached.
 */
package com.torlatro.android.entities

enum class TaxationMode {
    INCLUSIVE,
    EXCLUSIVE
}
