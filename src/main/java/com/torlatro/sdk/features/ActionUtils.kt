/*
 * Every launch builds the same Intent. The typed entry points only restrict which kind of action
 * may be passed, and refund adds a check first.
 */
package com.torlatro.sdk.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.torlatro.sdk.ui.TorlatroSDKActivity

/**
 * Builds the Intent that opens the SDK's screen for an action. Start it for a result: the result
 * comes back as a [com.torlatro.sdk.ui.TorlatroResult] in [TorlatroSDKActivity.EXTRA_RESULT].
 */
object ActionUtils {
    /**
     * A refund amount that refunds the whole payment.
     */
    const val FULL_REFUND = -1L

    /**
     * JvmStatic, so Java code calls it as ActionUtils.show without going through INSTANCE.
     */
    @JvmStatic
    fun show(action: Information, context: Context): Intent = intent(action, context)

    @JvmStatic
    fun charge(action: Payment, context: Context): Intent = intent(action, context)

    /**
     * Throws the failure of [Refund.validate].
     */
    @JvmStatic
    fun refund(action: Refund, context: Context): Intent {
        // A failed validation throws here, before any Intent is built.
        action.validate().getOrThrow()
        return intent(action, context)
    }

    private fun intent(action: Action, context: Context) =
        Intent(context, TorlatroSDKActivity::class.java).apply {
            // The action travels as a Parcelable extra under EXTRA_ACTION.
            putExtra(TorlatroSDKActivity.EXTRA_ACTION, action)
            // Started from outside an activity, the screen needs a task of its own.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
}
