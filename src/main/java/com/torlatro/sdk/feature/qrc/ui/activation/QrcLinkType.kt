/*
 * Gives each link type the tag under which a text's HTML names it.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

/**
 * A link of the QRC texts; [tag] is the href that names it in a text's HTML.
 */
enum class QrcLinkType(val tag: String) {
    READ_MORE("read_more"),
    GENERAL_TERMS("general_terms"),
    PAYMENT_TERMS("payment_terms"),
    PRIVACY_TERMS("privacy_terms"),
}
