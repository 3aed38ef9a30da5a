/*
 * Lists card brands by RID and pix suffix. CardTypeParser matches AIDs against rid code plus pix
 * and returns type.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

enum class CardType(val type: String, val rid: RID, val pix: String) {
    VISA("VISA", RID.VISA, "1010"),
    MASTERCARD("MASTERCARD", RID.MASTERCARD, "1010"),
    MAESTRO("MAESTRO", RID.MASTERCARD, "3060"),
    AMERICAN_EXPRESS("AMERICAN EXPRESS", RID.AMEX, "01"),
    CB("CB", RID.CARTES_BANCAIRES, ""),
    JCB("JCB", RID.JCB, "1010"),
    DINERS("DINERS", RID.DINERS, "3010"),
    UNION_PAY("UNION PAY", RID.UNION_PAY, "01010"),
    GIROCARD("GIROCARD", RID.GIROCARD, ""),
    V_PAY("V PAY", RID.VISA, "2020"),
    VISA_ELECTRON("VISA ELECTRON", RID.VISA, "2010"),

    ELO_CREDIT("ELO", RID.ELO, "1010"),

    ELO_DEBIT("ELO", RID.ELO, "2010"),

    /**
     * Several entries share a RID or the ELO name, so only the pix tells them apart.
     */
    ELO_CREDIT_VISA("ELO", RID.VISA, "05076010"),

    ELO_DEBIT_VISA("ELO", RID.VISA, "05076020"),
}
