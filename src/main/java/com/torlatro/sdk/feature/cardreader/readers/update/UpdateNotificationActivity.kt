/*
 * A short-lived activity that starts one or two intents carried in its extras and then closes
 * itself. When it is the root of its task, it builds a back stack with the launch intent under the
 * settings intent. Otherwise it starts only the settings intent on top of the existing stack.
 * newIntent packs both intents under the same keys that onCreate reads back.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle

internal class UpdateNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SINGLE_TOP plus CLEAR_TOP brings forward an instance of the settings screen already in
        // the task instead of stacking a second copy.
        val settingsIntent = intent.getParcelableExtra<Intent?>(EXTRA_SETTINGS_INTENT)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply {
                this?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        val launchIntent = intent.getParcelableExtra<Intent>(EXTRA_LAUNCH_INTENT)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // As task root nothing sits below this activity, so without the launch intent underneath,
        // Back from settings would leave the app.
        if (isTaskRoot) {
            val intents = TaskStackBuilder.create(this)
                .addNextIntent(launchIntent)
                .addNextIntent(settingsIntent)
                .intents

            startActivities(intents)
        } else {
            startActivity(settingsIntent)
        }

        // Finishing at once keeps this activity out of the back stack in both branches.
        finish()
    }

    companion object {
        private const val EXTRA_SETTINGS_INTENT = "EXTRA_SETTINGS_INTENT"
        private const val EXTRA_LAUNCH_INTENT = "EXTRA_LAUNCH_INTENT"

        fun newIntent(context: Context, settingsIntent: Intent, launchIntent: Intent): Intent =
            Intent(context, UpdateNotificationActivity::class.java).apply {
                putExtra(EXTRA_SETTINGS_INTENT, settingsIntent)
                putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
            }
    }
}
