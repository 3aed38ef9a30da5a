/*
 * Declares the Venmo link providers and a factory that builds one from a Context.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/**
 * The Venmo links of the QRC screens.
 */
interface VenmoQrcInfoProvider : QrcInfoProvider {
    /**
     * Empty, so that create can be added to it as an extension.
     */
    companion object
}

fun VenmoQrcInfoProvider.Companion.create(context: Context): VenmoQrcInfoProvider = VenmoQrcInfoProviderImpl(context)

/**
 * Unlike QrcInfoProvider, its map of activation links holds no null values.
 */
interface VenmoQrcActivationInfoProvider {
    val activationLinks: Map<QrcLinkType, String>
}
