/*
 * Pairs each of nine card schemes with a fixed ten-character uppercase hex string held in code.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

enum class RID(val code: String) {
    VISA("A000000003"),
    MASTERCARD("A000000004"),
    AMEX("A000000025"),
    CARTES_BANCAIRES("A000000042"),
    ELO("A000000494"),
    JCB("A000000065"),
    DINERS("A000000152"),
    UNION_PAY("A000000333"),
    GIROCARD("A000000359")
}
