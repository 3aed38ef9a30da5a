/*
 * Data class behind TaxCode, so equality and copy cover both nullable fields.
 */
package com.torlatro.android.entities

internal data class TaxCodeImpl(
    override val code: String?,
    override val label: String?,
) : TaxCode
