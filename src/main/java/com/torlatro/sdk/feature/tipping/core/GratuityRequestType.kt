/*
 * Describes how a gratuity is requested: as the total including tip, as the tip alone, or as a
 * percentage with preset options. Each subtype fixes its own hexCode through the base constructor
 * and carries a minimum version string and a cents flag. minPAVersionCode turns that string into a
 * comparable Long.
 */
package com.torlatro.sdk.feature.tipping.core

sealed class GratuityRequestType(
    val hexCode: Int,
    open val minPAVersion: String,
    open val allowCents: Boolean
) {
    /**
     * Recomputed on every read, and throws if the version string lacks exactly four numeric parts.
     */
    val minPAVersionCode get() = minPAVersion.toVersion()

    /**
     * Denotes that the requested amount is the total amount with tip.
     */
    class Total(
        override val minPAVersion: String,
        override val allowCents: Boolean = false
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {
        companion object {
            internal const val HEX_CODE: Int = 0x00
        }

        override fun toString() = "Total"
    }

    /**
     * Denotes that the requested amount is the tip amount.
     */
    class Extra(
        override val minPAVersion: String,
        override val allowCents: Boolean = false
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {
        companion object {
            internal const val HEX_CODE: Int = 0x01
        }

        override fun toString() = "Extra"
    }

    /**
     * Denotes that the requested amount is the tip percentage
     */
    class Percent(
        val options: List<Int>,
        override val minPAVersion: String,
        override val allowCents: Boolean = false
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {
        companion object {
            internal const val HEX_CODE: Int = 0x02
        }

        /**
         * Compares only options, so minPAVersion and allowCents are ignored.
         */
        override fun equals(other: Any?): Boolean = when {
            this === other -> true
            other !is Percent -> false
            else -> options == other.options
        }

        override fun toString() = "Percent"
    }
}
