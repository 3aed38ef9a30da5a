package com.fenvevo.base.common.util

import com.fenvevo.base.common.config.UserDetailsProvider

import java.util.Locale

import javax.inject.Inject

/**
 * Picks the language and country for tags and display names, preferring the business country over
 * the device country.
 */
class LocaleHelper @Inject constructor(
    val userDetailsProvider: UserDetailsProvider,
) {
    private val englishLocale = Locale("en")

    /**
     * Keys are upper-case ISO 3166 alpha-2 codes, so lookups must use the same case. The first
     * language in each list is that country's default, and every list is non-empty.
     */
    private var availableLanguagesForCountries: HashMap<String, List<String>> = hashMapOf(
        "AU" to listOf("en"),
        "AT" to listOf("de"),
        "BE" to listOf("nl", "fr"),
        "BR" to listOf("pt"),
        "BG" to listOf("bg"),
        "CH" to listOf("fr", "de", "it"),
        "CL" to listOf("es"),
        "CO" to listOf("es"),
        "CY" to listOf("el"),
        "CZ" to listOf("cs"),
        "DE" to listOf("de"),
        "DK" to listOf("da"),
        "EE" to listOf("et"),
        "ES" to listOf("es"),
        "FI" to listOf("fi"),
        "FR" to listOf("fr"),
        "GB" to listOf("en"),
        "GR" to listOf("el"),
        "HU" to listOf("hu"),
        "IE" to listOf("en"),
        "IT" to listOf("it"),
        "LT" to listOf("lt"),
        "LU" to listOf("fr", "de"),
        "LV" to listOf("lv"),
        "MT" to listOf("en"),
        "NL" to listOf("nl"),
        "NO" to listOf("no"),
        "PE" to listOf("es"),
        "PL" to listOf("pl"),
        "PT" to listOf("pt"),
        "RO" to listOf("ro"),
        "SK" to listOf("sk"),
        "SI" to listOf("sl"),
        "SE" to listOf("sv"),
        "US" to listOf("en"),
        "HU" to listOf("hu"),
    )

    /**
     * The business country takes priority. The device locale's country is used only when none is
     * set.
     */
    val country: String
        /**
         * Returns the country code in ISO 3166 (Alpha-2 code) format
         *
         * @return ISO 3166 (Alpha-2 code) format of the country
         */
        get() = userDetailsProvider.businessCountryCode ?: LocaleUtils.getLocaleCountryCode()

    val language: String
        /**
         * Returns the language code in ISO 639-1 (Alpha-2 code) format
         *
         * @return ISO 639-1 (Alpha-2 code) format of the language
         */
        get() {
            // The device language is kept only if the country lists it. Otherwise the country's
            // first language is used, e.g. device "en" with "AT" gives "de". Countries not in the
            // map keep the device language.
            var language = LocaleUtils.getLocaleLanguageCode()
            val languages = availableLanguagesForCountries[country]
            if (languages != null) {
                if (languages.contains(language)) {
                    return language
                }
                language = languages[0] ?: language
            }
            return language
        }

    /**
     * Returns language and country in Android single language tag(RFC 5646) format.
     *
     * @return Language and country which is separated with "-" i.e. en-AT
     */
    val locale: String
        get() = "$language-$country"

    /**
     * Returns the locale in lower-case Android single language tag (RFC 5646) format.
     *
     * @return locale in lower-case tag format i.e. en-at
     */
    val localeLowerCase: String
        get() = locale.lowercase(Locale.getDefault())

    /**
     * Returns the device language combined with a country in a single language tag format.
     *
     * If the country does not support the device language, the first country that
     * supports it is used instead.
     *
     * @return Language and country which is separated with "-",
     * or "Intl" if no matching country is known
     */
    val deviceLocal: String
        get() {
            var country = country
            val language = LocaleUtils.getLocaleLanguageCode()

            val languages = availableLanguagesForCountries[country]
            // When the device language isn't spoken in the current country, switch to a country
            // that lists it. With several matches, e.g. "fr" in BE, CH, FR and LU, HashMap
            // iteration order decides, not the order above.
            if (!languages.isNullOrEmpty() && !languages.contains(language)) {
                country = availableLanguagesForCountries
                    .filterValues {
                        it.contains(language)
                    }
                    .keys
                    .firstOrNull() ?: return "Intl"
            }

            // A country missing from the map yields "Intl" rather than a tag.
            return if (language != null && availableLanguagesForCountries.containsKey(country)) {
                "$language-$country"
            } else {
                "Intl"
            }
        }

    /**
     * Always named in English whatever the device locale, e.g. "AT" gives "Austria".
     */
    val countryNameInEnglish: String
        get() = Locale("", country).getDisplayCountry(englishLocale)

    val languageNameInEnglish: String
        get() = Locale(language).getDisplayLanguage(englishLocale)
}
