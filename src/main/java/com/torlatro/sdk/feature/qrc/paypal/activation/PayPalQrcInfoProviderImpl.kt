/*
 * Serves the same PayPal QRC activation content as the countryId-based provider: carousel resource
 * IDs, a resolved details body, and a map of four link URLs. The difference is that no country is
 * stored here. Every getter reads userModule.countryId at the moment it is called, so each result
 * follows whatever country userModule reports then. The US gets its own texts and read-more link,
 * and GB, DE, FR, IT and ES get their own links. Any other value gets the defaults and null URLs.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import androidx.annotation.StringRes

import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/**
 * Holding userModule rather than a country value means repeated reads can return different content
 * if the reported country differs between calls.
 */
internal class PayPalQrcInfoProviderImpl(@JvmField val userModule: UserModule, @JvmField val context: Context) :
        PayPalQrcInfoProvider {

    /**
     * Returns a resource ID for the caller to resolve; only the US differs from the default.
     */
    @get:StringRes
    override val activationCarouselText1: Int get() {
        return if (userModule.countryId == CountryId.US)
            R.string.paypal_qrc_activation_carousel_text1_us
        else
            R.string.paypal_qrc_activation_carousel_text1
    }

    @get:StringRes
    override val activationCarouselText4: Int get() {
        return if (userModule.countryId == CountryId.US)
            R.string.paypal_qrc_activation_carousel_text4_us
        else
            R.string.paypal_qrc_activation_carousel_text4
    }

    /**
     * Each of the four lookups reads countryId separately, and the result always has all four
     * keys, with null values where the country has no URL.
     */
    override val links: Map<QrcLinkType, String?> get() {
        return mapOf(
            Pair(QrcLinkType.READ_MORE, getReadMoreUrl()),
            Pair(QrcLinkType.GENERAL_TERMS, getGeneralTermsUrl()),
            Pair(QrcLinkType.PAYMENT_TERMS, getPaymentsTermsUrl()),
            Pair(QrcLinkType.PRIVACY_TERMS, getPrivacyTermsUrl())
        )
    }

    /**
     * Resolves the chosen resource to text here, unlike the carousel getters.
     */
    override val detailsBody: String get() {
        val res = if (userModule.countryId == CountryId.US) {
            R.string.paypal_qrc_activation_details_body_us
        } else {
            R.string.paypal_qrc_activation_details_body
        }
        return context.getString(res)
    }

    /**
     * Covers the US plus five other countries; any other value leaves resId null.
     */
    fun getReadMoreUrl(): String? {
        val resId = when (userModule.countryId) {
            CountryId.US -> R.string.paypal_qrc_url_read_more_us
            CountryId.GB -> R.string.paypal_qrc_url_read_more_uk
            CountryId.DE -> R.string.paypal_qrc_url_read_more_de
            CountryId.FR -> R.string.paypal_qrc_url_read_more_fr
            CountryId.IT -> R.string.paypal_qrc_url_read_more_it
            CountryId.ES -> R.string.paypal_qrc_url_read_more_es
            else -> null
        }
        // A null resId skips getString entirely, so the result is null rather than a lookup.
        return resId?.let(context::getString)
    }

    /**
     * No US branch here, nor in the privacy and payment terms lookups, so the US gets null for
     * these links.
     */
    fun getGeneralTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> R.string.paypal_qrc_url_general_terms_uk
        CountryId.DE -> R.string.paypal_qrc_url_general_terms_de
        CountryId.FR -> R.string.paypal_qrc_url_general_terms_fr
        CountryId.IT -> R.string.paypal_qrc_url_general_terms_it
        CountryId.ES -> R.string.paypal_qrc_url_general_terms_es
        else -> null
    }?.let(context::getString)

    fun getPrivacyTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> R.string.paypal_qrc_url_privacy_terms_uk
        CountryId.DE -> R.string.paypal_qrc_url_privacy_terms_de
        CountryId.FR -> R.string.paypal_qrc_url_privacy_terms_fr
        CountryId.IT -> R.string.paypal_qrc_url_privacy_terms_it
        CountryId.ES -> R.string.paypal_qrc_url_privacy_terms_es
        else -> null
    }?.let(context::getString)

    fun getPaymentsTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> R.string.paypal_qrc_url_payment_terms_uk
        CountryId.DE -> R.string.paypal_qrc_url_payment_terms_de
        CountryId.FR -> R.string.paypal_qrc_url_payment_terms_fr
        CountryId.IT -> R.string.paypal_qrc_url_payment_terms_it
        CountryId.ES -> R.string.paypal_qrc_url_payment_terms_es
        else -> null
    }?.let(context::getString)
}
