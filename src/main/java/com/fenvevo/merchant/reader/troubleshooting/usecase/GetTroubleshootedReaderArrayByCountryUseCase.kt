/*
 * Picks the string-array resource that lists the troubleshootable readers for the merchant's
 * business country, read from the injected identity model.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import javax.inject.Inject

internal class GetTroubleshootedReaderArrayByCountryUseCase @Inject constructor(
    private val identityModel: IdentityModel
) {

    operator fun invoke(): Int {
        // Matching is exact string equality against the constants below, so any other value,
        // including a lowercase code, gets the other-countries array.
        return when (identityModel.businessCountryCode) {
            AUSTRALIA_COUNTRY_CODE -> R.array.reader_australia
            BRAZIL_COUNTRY_CODE -> R.array.reader_brazil
            COLOMBIA_COUNTRY_CODE -> R.array.reader_colombia
            PERU_COUNTRY_CODE -> R.array.reader_peru
            US_COUNTRY_CODE -> R.array.reader_usa
            else -> R.array.reader_other_countries
        }
    }

    companion object {

        const val AUSTRALIA_COUNTRY_CODE = "AU"
        const val BRAZIL_COUNTRY_CODE = "BR"
        const val COLOMBIA_COUNTRY_CODE = "CO"
        const val PERU_COUNTRY_CODE = "PE"
        const val US_COUNTRY_CODE = "US"
    }
}
