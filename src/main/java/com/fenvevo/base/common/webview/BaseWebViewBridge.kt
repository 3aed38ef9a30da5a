/*
 * Callbacks from a web view's page: progress start and stop, JSON messages, and error
 * descriptions.
 */
package com.fenvevo.base.common.webview

import org.json.JSONObject

/**
 * What a screen with a web view hears of its page: loading, messages the page sends, errors.
 */
interface BaseWebViewBridge {
    fun showProgress()

    fun hideProgress()

    fun onWebMessageReceived(message: JSONObject)

    fun onReceiveError(description: String)
}
