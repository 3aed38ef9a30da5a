/*
 * Calls ShareReceiptReceiver.onReceive directly with a chooser result intent. It then checks,
 * through Robolectric's captured log, that a receipt_screen analytics event names the package of
 * the chosen component.
 */
package com.fenvevo.merchant.reader.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShareReceiptReceiverTest {

    @Test
    fun theAppTheReceiptWasSharedWithIsTracked() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("org.example.mail", "org.example.mail.Compose"))

        ShareReceiptReceiver().onReceive(context, chosen)

        // Analytics events are read back from log lines tagged Logger. When nothing matches, the
        // assertion message prints every captured line.
        val events = ShadowLog.getLogsForTag("Logger").map { it.msg }
        assertTrue(events.toString(), events.any { it.startsWith("Analytics event receipt_screen") && "shared_app_name=org.example.mail" in it })
    }
}
