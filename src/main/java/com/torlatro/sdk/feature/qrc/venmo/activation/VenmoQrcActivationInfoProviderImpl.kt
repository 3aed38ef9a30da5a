/*
 * Supplies the Venmo QR code activation links as a map whose only entry is the read-more URL, read
 * again from string resources on every access.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.venmo.R

internal class VenmoQrcActivationInfoProviderImpl(
    private val context: Context,
) : VenmoQrcActivationInfoProvider {
    val readMoreUrl: String
        get() = context.getString(R.string.venmo_qrc_url_read_more_us)

    override val activationLinks: Map<QrcLinkType, String>
        get() = mapOf(
            QrcLinkType.READ_MORE to readMoreUrl
        )
}
