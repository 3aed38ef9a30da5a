/*
 * Handles the broadcast that carries the app chosen from a receipt share chooser and logs one
 * analytics event naming that app's package.
 */
package com.fenvevo.merchant.reader.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.fenvevo.analyticskit.Analytics
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class ShareReceiptReceiver : Hilt_ShareReceiptReceiver() {

    @Inject
    lateinit var analytics: Analytics

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super lets the generated Hilt base class inject analytics before it is used
        // below.
        super.onReceive(context, intent)
        // The chooser names the chosen app by its component; without it the event records
        // "unknown" as the app name.
        val targetApp =
            intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.packageName ?: "unknown"
        // share_result is recorded as success on every call.
        analytics.trackEvent(
            "receipt_screen",
            bundleOf(
                "screen" to "receipt_screen",
                "action" to "share_receipt",
                "share_result" to "success",
                "shared_app_name" to targetApp,
            ),
        )
    }
}
