/*
 * Supplies the PayPal QRC activation screen with country-specific content for one country fixed at
 * construction: carousel string resource IDs, a resolved details body, and a map of link URLs. The
 * US gets its own carousel texts, details body and read-more link. GB, DE, FR, IT and ES get their
 * own links, and every other country, including null, falls back to the default texts and null
 * links. Each getter recomputes on every access, and nothing is cached.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import androidx.annotation.StringRes

import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/**
 * countryId may be null, which matches no branch below and so takes the default texts and null
 * URLs.
 */
internal class PayPalQrcActivationInfoProviderImpl(@JvmField val countryId: CountryId?, @JvmField val context: Context) :
        PayPalQrcActivationInfoProvider {
    /**
     * Returns a resource ID rather than text, so the caller resolves it; only the US differs from
     * the default.
     */
    @get:StringRes
    override val activationCarouselText1: Int
        get() = if (countryId == CountryId.US)
            R.string.paypal_qrc_activation_carousel_text1_us
        else
            R.string.paypal_qrc_activation_carousel_text1

    @get:StringRes
    override val activationCarouselText4: Int
        get() = if (countryId == CountryId.US)
            R.string.paypal_qrc_activation_carousel_text4_us
        else
            R.string.paypal_qrc_activation_carousel_text4

    /**
     * Builds a new map on each read, always with all four keys; a value is null when the country
     * has no such URL, so US yields only READ_MORE non-null and a null country yields four nulls.
     */
    override val activationLinks: Map<QrcLinkType, String?>
        get() = mapOf(
                Pair(QrcLinkType.READ_MORE, readMoreUrl),
                Pair(QrcLinkType.GENERAL_TERMS, generalTermsUrl),
                Pair(QrcLinkType.PAYMENT_TERMS, paymentsTermsUrl),
                Pair(QrcLinkType.PRIVACY_TERMS, privacyTermsUrl)
        )

    /**
     * Unlike the carousel getters, this resolves the string itself through context.
     */
    override val detailsBody: String
        get() {
            val res = if (countryId == CountryId.US) {
                R.string.paypal_qrc_activation_details_body_us
            } else {
                R.string.paypal_qrc_activation_details_body
            }
            return context.getString(res)
        }

    /**
     * The only link getter that covers the US, so six countries map here.
     */
    val readMoreUrl: String?
        get() {
            val resId = when (countryId) {
                CountryId.US -> R.string.paypal_qrc_url_read_more_us
                CountryId.GB -> R.string.paypal_qrc_url_read_more_uk
                CountryId.DE -> R.string.paypal_qrc_url_read_more_de
                CountryId.FR -> R.string.paypal_qrc_url_read_more_fr
                CountryId.IT -> R.string.paypal_qrc_url_read_more_it
                CountryId.ES -> R.string.paypal_qrc_url_read_more_es
                else -> null
            }
            // A null resId skips getString, so unmapped countries return null instead of doing a
            // lookup.
            return resId?.let(context::getString)
        }

    /**
     * Has no US entry, so the US gets null here, as it does for privacy and payment terms.
     */
    val generalTermsUrl: String?
        get() = when (countryId) {
            CountryId.GB -> R.string.paypal_qrc_url_general_terms_uk
            CountryId.DE -> R.string.paypal_qrc_url_general_terms_de
            CountryId.FR -> R.string.paypal_qrc_url_general_terms_fr
            CountryId.IT -> R.string.paypal_qrc_url_general_terms_it
            CountryId.ES -> R.string.paypal_qrc_url_general_terms_es
            else -> null
        }?.let(context::getString)

    val privacyTermsUrl: String?
        get() = when (countryId) {
            CountryId.GB -> R.string.paypal_qrc_url_privacy_terms_uk
            CountryId.DE -> R.string.paypal_qrc_url_privacy_terms_de
            CountryId.FR -> R.string.paypal_qrc_url_privacy_terms_fr
            CountryId.IT -> R.string.paypal_qrc_url_privacy_terms_it
            CountryId.ES -> R.string.paypal_qrc_url_privacy_terms_es
            else -> null
        }?.let(context::getString)

    val paymentsTermsUrl: String?
        get() = when (countryId) {
            CountryId.GB -> R.string.paypal_qrc_url_payment_terms_uk
            CountryId.DE -> R.string.paypal_qrc_url_payment_terms_de
            CountryId.FR -> R.string.paypal_qrc_url_payment_terms_fr
            CountryId.IT -> R.string.paypal_qrc_url_payment_terms_it
            CountryId.ES -> R.string.paypal_qrc_url_payment_terms_es
            else -> null
        }?.let(context::getString)
}
