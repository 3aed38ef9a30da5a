/*
 * Copies a tax code's code and label into the entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TaxCode

internal class TaxCodeMapper {
    fun map(from: TaxCodeDto): TaxCode = TaxCode(from.code, from.label)
}
