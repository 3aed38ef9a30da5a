/*
 * Holds the QR code image of the payment screen. onStarting clears it, and onInProgress waits for
 * the image view's layout and then asks the subclass to draw the code at the largest square that
 * fits. Both use the view, so they may only be called after onViewCreated.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R
import kotlin.math.min

/**
 * Shows the QR code that the buyer scans; the subclass renders it into [qrCodeView].
 */
abstract class QrCodeFragment : Fragment() {

    internal abstract val fragmentResources: QrCodeFragmentResources

    /**
     * Assigned in onViewCreated; a subclass draws into it from setImageBitmap.
     */
    protected lateinit var qrCodeView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.qrc_payment_qr_code_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.qrc_payment_qr_code_title).setText(fragmentResources.title)
        qrCodeView = view.findViewById(R.id.qrc_payment_qr_code_image)
    }

    internal fun onStarting() {
        qrCodeView.setImageDrawable(null)
    }

    /**
     * Renders the code once the view has its size, as large as it fits.
     */
    internal fun onInProgress(state: QrcPaymentViewState.InProgress) {
        // Example: a 600 by 800 view gets a 600 pixel code. If the view is already laid out,
        // doOnLayout runs at once.
        qrCodeView.doOnLayout { setImageBitmap(state, min(it.width, it.height)) }
    }

    internal abstract fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int)
}
