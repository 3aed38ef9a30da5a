/*
 * Shows a non-dismissible themed toast near the bottom of the screen for one of three USB reader
 * connection states. showToast maps the state to a toast type and a string resource, builds the
 * toast through ToastFactory with a themed context, and shows it on the main dispatcher.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.Toast
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.designlib.circuitui.components.ToastFactory
import com.fenvevo.designlib.circuitui.components.ToastMessage
import com.fenvevo.merchant.reader.R
import javax.inject.Inject
import kotlinx.coroutines.withContext
import com.fenvevo.designlib.circuitui.toast.ToastType

class UsbPlugAndPlayToastHelper
@Inject
constructor(
    private val context: Context,
    private val dispatcherProvider: CoroutinesDispatcherProvider,
) {

    enum class ConnectionState {
        USB_CONNECTION_SUCCESSFUL,
        USB_CONNECTION_FAILED,
        USB_DISCONNECTED,
    }

    // Suspends until the toast has been shown, because the whole body runs in withContext on the
    // main dispatcher, where Android toasts must be created and shown.
    suspend fun showToast(connectionState: ConnectionState) {
        withContext(dispatcherProvider.main) {
            // Success maps to a Confirm toast. Failure and disconnection both map to Notify and
            // differ only in their message.
            val (toastType: ToastType, toastMessage: Int) =
                when (connectionState) {
                    ConnectionState.USB_CONNECTION_SUCCESSFUL ->
                        ToastType.Confirm to
                            R.string.sumup_solo_plug_and_play_connection_success_message
                    ConnectionState.USB_CONNECTION_FAILED ->
                        ToastType.Notify to
                            R.string.sumup_solo_plug_and_play_connection_failure_message
                    ConnectionState.USB_DISCONNECTED ->
                        ToastType.Notify to
                            R.string.sumup_solo_plug_and_play_connection_disconnected_message
                }

            // The themed wrapper only styles the toast itself; the message text and the bottom
            // margin come from the plain context.
            val contextThemeWrapper = ContextThemeWrapper(context, R.style.SumUpTheme)
            val toast: Toast =
                ToastFactory.makeToast(
                    contextThemeWrapper,
                    ToastMessage(
                        type = toastType,
                        message = context.resources.getString(toastMessage),
                        isDismissible = false,
                    ),
                )
            toast.apply {
                // The vertical offset is the margin dimension in pixels, truncated toward zero by
                // toInt, and there is no horizontal offset.
                setGravity(
                    Gravity.BOTTOM,
                    0,
                    context.resources.getDimension(R.dimen.margin_16x).toInt(),
                )
            }.show()
        }
    }
}
