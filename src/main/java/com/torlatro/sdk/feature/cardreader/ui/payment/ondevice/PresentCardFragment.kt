package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import com.torlatro.sdk.commons.util.Log

/**
 * File-private logger tag, created lazily on first use.
 */
private val Log.Companion.PresentCardFragment by lazy {
    Log.get("PresentCardFragment")
}
