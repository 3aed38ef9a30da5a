/*
 * Declares the map of link pages, keyed by the type of link.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * The web pages that the QRC screens link to, for the merchant's country; a link the country
 * doesn't have is null.
 */
interface QrcInfoProvider {
    val links: Map<QrcLinkType, String?>
}
