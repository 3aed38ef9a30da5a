/*
 * Names the Android releases the SDK checks against by API level.
 */
package com.torlatro.sdk.meta

enum class AndroidVersion(val apiLevel: Int) {
    Marshmallow(23),
    Nougat(24),
    Pie(28),
    Android10(29),
    Android12(31)
}
