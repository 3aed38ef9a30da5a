/*
 * Picks the help-center articles base URL for the merchant's business country by matching the
 * country code from IdentityModel against a fixed table of two-letter codes. Each listed country
 * maps to a path segment made of a language tag plus that country's code, and anything unmatched
 * falls back to the British English articles.
 */
package com.fenvevo.merchant.reader.usecase

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel

import javax.inject.Inject

/**
 * Holds no state of its own; each call rereads businessCountryCode, so a change in the identity
 * model shows up on the next invocation.
 */
class GetBaseSupportUrlByCountryUseCase @Inject constructor(
    private val identityModel: IdentityModel,
) {

    /**
     * Every code declared here has its own branch in invoke; a new country needs both a constant
     * and a branch, or it silently gets the fallback URL.
     */
    companion object {
        const val AUSTRIA_COUNTRY_CODE = "AT"
        const val BELGIUM_COUNTRY_CODE = "BE"
        const val BULGARIA_COUNTRY_CODE = "BG"
        const val CHILE_COUNTRY_CODE = "CL"
        const val COLOMBIA_COUNTRY_CODE = "CO"
        const val CROATIA_COUNTRY_CODE = "HR"
        const val CYPRUS_COUNTRY_CODE = "CY"
        const val CZECH_REPUBLIC_COUNTRY_CODE = "CZ"
        const val DENMARK_COUNTRY_CODE = "DK"
        const val ESTONIA_COUNTRY_CODE = "EE"
        const val FINLAND_COUNTRY_CODE = "FI"
        const val FRANCE_COUNTRY_CODE = "FR"
        const val GERMANY_COUNTRY_CODE = "DE"
        const val GREECE_COUNTRY_CODE = "GR"
        const val HUNGARY_COUNTRY_CODE = "HU"
        const val IRELAND_COUNTRY_CODE = "IE"
        const val ITALY_COUNTRY_CODE = "IT"
        const val LATVIA_COUNTRY_CODE = "LV"
        const val LITHUANIA_COUNTRY_CODE = "LT"
        const val LUXEMBOURG_COUNTRY_CODE = "LU"
        const val NETHERLANDS_COUNTRY_CODE = "NL"
        const val NORWAY_COUNTRY_CODE = "NO"
        const val PERU_COUNTRY_CODE = "PE"
        const val POLAND_COUNTRY_CODE = "PL"
        const val PORTUGAL_COUNTRY_CODE = "PT"
        const val ROMANIA_COUNTRY_CODE = "RO"
        const val SLOVAKIA_COUNTRY_CODE = "SK"
        const val SLOVENIA_COUNTRY_CODE = "SI"
        const val SPAIN_COUNTRY_CODE = "ES"
        const val SWEDEN_COUNTRY_CODE = "SE"
        const val SWITZERLAND_COUNTRY_CODE = "CH"
        const val UK_COUNTRY_CODE = "GB"
    }

    /**
     * Matching is exact string equality against uppercase codes, so a lowercase value such as "at"
     * matches nothing and gets the fallback, while "AT" yields the de-AT path.
     */
    operator fun invoke() = when (identityModel.businessCountryCode) {
        // The language part does not always follow the country: Austria, Luxembourg and
        // Switzerland all use German (de-), Belgium uses Dutch (nl-) and Cyprus uses Greek (el-).
        AUSTRIA_COUNTRY_CODE -> "https://help.vendor.example/de-AT/articles"

        BELGIUM_COUNTRY_CODE -> "https://help.vendor.example/nl-BE/articles"

        BULGARIA_COUNTRY_CODE -> "https://help.vendor.example/bg-BG/articles"

        DENMARK_COUNTRY_CODE -> "https://help.vendor.example/da-DK/articles"

        ESTONIA_COUNTRY_CODE -> "https://help.vendor.example/et-EE/articles"

        FINLAND_COUNTRY_CODE -> "https://help.vendor.example/fi-FI/articles"

        FRANCE_COUNTRY_CODE -> "https://help.vendor.example/fr-FR/articles"

        GERMANY_COUNTRY_CODE -> "https://help.vendor.example/de-DE/articles"

        GREECE_COUNTRY_CODE -> "https://help.vendor.example/el-GR/articles"

        HUNGARY_COUNTRY_CODE -> "https://help.vendor.example/hu-HU/articles"

        IRELAND_COUNTRY_CODE -> "https://help.vendor.example/en-IE/articles"

        ITALY_COUNTRY_CODE -> "https://help.vendor.example/it-IT/articles"

        LUXEMBOURG_COUNTRY_CODE -> "https://help.vendor.example/de-LU/articles"

        NORWAY_COUNTRY_CODE -> "https://help.vendor.example/nb-NO/articles"

        POLAND_COUNTRY_CODE -> "https://help.vendor.example/pl-PL/articles"

        PORTUGAL_COUNTRY_CODE -> "https://help.vendor.example/pt-PT/articles"

        ROMANIA_COUNTRY_CODE -> "https://help.vendor.example/ro-RO/articles"

        SWEDEN_COUNTRY_CODE -> "https://help.vendor.example/sv-SE/articles"

        SWITZERLAND_COUNTRY_CODE -> "https://help.vendor.example/de-CH/articles"

        CYPRUS_COUNTRY_CODE -> "https://help.vendor.example/el-CY/articles"

        CZECH_REPUBLIC_COUNTRY_CODE -> "https://help.vendor.example/cs-CZ/articles"

        SPAIN_COUNTRY_CODE -> "https://help.vendor.example/es-ES/articles"

        LITHUANIA_COUNTRY_CODE -> "https://help.vendor.example/lt-LT/articles"

        SLOVAKIA_COUNTRY_CODE -> "https://help.vendor.example/sk-SK/articles"

        SLOVENIA_COUNTRY_CODE -> "https://help.vendor.example/sl-SI/articles"

        LATVIA_COUNTRY_CODE -> "https://help.vendor.example/lv-LV/articles"

        CROATIA_COUNTRY_CODE -> "https://help.vendor.example/hr-HR/articles"

        NETHERLANDS_COUNTRY_CODE -> "https://help.vendor.example/nl-NL/articles"

        CHILE_COUNTRY_CODE -> "https://help.vendor.example/es-CL/articles"

        COLOMBIA_COUNTRY_CODE -> "https://help.vendor.example/es-CO/articles"

        PERU_COUNTRY_CODE -> "https://help.vendor.example/es-PE/articles"

        // This branch returns the same URL as the fallback below, so Great Britain and every
        // unlisted country, such as "US", land on the en-GB articles.
        UK_COUNTRY_CODE -> "https://help.vendor.example/en-GB/articles"

        else -> "https://help.vendor.example/en-GB/articles"
    }
}
