/*
 * Holds a nullable code and label; TaxCode(code, label) builds a TaxCodeImpl through the
 * constructor reference.
 */
package com.torlatro.android.entities

interface TaxCode {
    val code: String?
    val label: String?

    companion object : (String?, String?) -> TaxCode by (::TaxCodeImpl)
}
