/*
 * Three taxation types, with NONE as an explicit value rather than null.
 */
package com.torlatro.android.entities

enum class TaxationType {
    NONE,
    VAT,
    SALES_TAX
}
