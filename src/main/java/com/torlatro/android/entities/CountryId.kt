/*
 * The constants are spelled as the codes, so valueOf maps a matching backend string directly.
 */
package com.torlatro.android.entities

/**
 * The ISO 3166 code of a merchant's country, as the backend sends it.
 */
enum class CountryId {
    AT, AU, BE, BR, CA, CH, DE, DK, ES, FI, FR, GB, IE, IT, MX, NL, NO, PL, PT, SE, US
}
