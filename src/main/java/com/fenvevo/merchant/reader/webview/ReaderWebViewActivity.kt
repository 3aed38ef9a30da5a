/*
 * Hosts ReaderWebViewFragment in its own screen. getIntent stores the URI as a string extra. On
 * creation the activity reads the extra back and shows the fragment for it, or finishes at once
 * when the extra is absent.
 */
package com.fenvevo.merchant.reader.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.fenvevo.merchant.reader.R as ReaderResourceIds
import kotlin.jvm.JvmOverloads

class ReaderWebViewActivity : Hilt_ReaderWebViewActivity() {

    override fun requiresAccessToken() = false

    override fun onSafeCreate(savedInstanceState: Bundle?) {

        setContentView(ReaderResourceIds.layout.sumup_fragment_container)
        setTitle(null)

        // This is null when the activity was started without getIntent's extra. Uri.parse below
        // accepts any string.
        val webViewUri = intent.getStringExtra(EXTRA_WEB_VIEW_URI)

        when {
            webViewUri == null -> {
                finish()
            }
            else -> {
                showFragment(
                    ReaderWebViewFragment.newInstance(Uri.parse(webViewUri)),
                    false
                )
            }
        }
    }

    companion object {

        const val EXTRA_WEB_VIEW_URI = "web_view_uri"

        @JvmOverloads
        fun getIntent(
            context: Context,
            uri: Uri
        ): Intent = Intent(
            context,
            ReaderWebViewActivity::class.java
        ).apply {
            putExtra(EXTRA_WEB_VIEW_URI, uri.toString())
        }
    }
}
