/*
 * Forwards page-load events from a WebView to an optional bridge: a page start shows progress, a
 * finish hides it, and a load error passes on its description. The bridge is set after injection,
 * and while it is null every event is ignored.
 */
package com.fenvevo.base.common.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import javax.inject.Inject

public class BaseChromeClient @Inject constructor() : WebViewClient() {

    private var baseWebViewBridge: BaseWebViewBridge? = null

    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)

        baseWebViewBridge?.hideProgress()
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        baseWebViewBridge?.showProgress()
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String?) {
        baseWebViewBridge?.onReceiveError(description)
    }

    public fun setWebViewBridge(webViewBridge: BaseWebViewBridge?) {
        baseWebViewBridge = webViewBridge
    }
}
