/*
 * Two views of the same PayPal texts. PayPalQrcInfoProvider reads them through a UserModule and a
 * Context and is built by create. PayPalQrcActivationInfoProvider holds them for one fixed country
 * and adds the activation links.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/**
 * The PayPal texts and links that depend on the merchant's country.
 */
interface PayPalQrcInfoProvider : QrcInfoProvider {
    val activationCarouselText1: Int
    val activationCarouselText4: Int

    /**
     * HTML whose links are named by their QrcLinkType tag.
     */
    val detailsBody: String

    /**
     * The receiver of create.
     */
    companion object
}

fun PayPalQrcInfoProvider.Companion.create(userModule: UserModule, context: Context): PayPalQrcInfoProvider =
    PayPalQrcInfoProviderImpl(userModule, context)

/**
 * The same texts for a country fixed when it is made.
 */
interface PayPalQrcActivationInfoProvider {
    val activationCarouselText1: Int
    val activationCarouselText4: Int
    // Links keyed by type; a type may map to null.
    val activationLinks: Map<QrcLinkType, String?>
    val detailsBody: String
}
