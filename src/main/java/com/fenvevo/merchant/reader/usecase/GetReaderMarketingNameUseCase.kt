/*
 * Returns the marketing name for a reader type, varying by the merchant's business country: Brazil
 * renames every PinPlus variant to "Top", and the US renames Air and Air Lite to "Plus" and 3G to
 * "Pro".
 */
package com.fenvevo.merchant.reader.usecase

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.models.Reader

import javax.inject.Inject

class GetReaderMarketingNameUseCase @Inject constructor(
    private val identityModel: IdentityModel,
) {

    companion object {
        const val US_COUNTRY_CODE = "US"
        const val BRAZIL_COUNTRY_CODE = "BR"
    }

    operator fun invoke(reader: Reader.Type): String {
        // Both flags are read once per call; other countries, and Solo models in any country, get
        // the default names.
        val isUs = identityModel.businessCountryCode.equals(US_COUNTRY_CODE)
        val isBrazil = identityModel.businessCountryCode.equals(BRAZIL_COUNTRY_CODE)

        return when (reader) {
            Reader.Type.PIN_PLUS_CLESS, Reader.Type.PIN_PLUS_LITE, Reader.Type.PIN_PLUS -> if (isBrazil) "Top" else "PinPlus"

            Reader.Type.AIR -> if (isUs) "Plus" else "Air"

            Reader.Type.AIR_LITE -> if (isUs) "Plus" else "Air Lite"

            Reader.Type.THREE_G -> if (isUs) "Pro" else "3G"

            Reader.Type.SOLO -> "Solo"

            Reader.Type.SOLO_UL -> "Solo Lite"
        }
    }
}
