/*
 * Builds the Venmo QR code link map from string resources; each read of links creates a new map
 * whose only entry is the read-more URL.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.venmo.R

internal class VenmoQrcInfoProviderImpl(
    private val context: Context,
) : VenmoQrcInfoProvider {
    val readMoreUrl: String
        get() = context.getString(R.string.venmo_qrc_url_read_more_us)

    override val links: Map<QrcLinkType, String>
        get() = mapOf(
            QrcLinkType.READ_MORE to readMoreUrl
        )
}
