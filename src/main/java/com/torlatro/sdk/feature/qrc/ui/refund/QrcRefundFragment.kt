/*
 * Reads the found payment from the refund view model it shares with the activity, formats the
 * amount to refund, and passes both confirm and the toolbar's back to the view model.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.refund.RefundType
import java.text.NumberFormat
import java.util.Currency

/**
 * Asks the merchant to confirm the refund of the payment that was found: the refund starts on
 * confirm, and back cancels it.
 */
class QrcRefundFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment sees the same state as the container.
     */
    private val viewModel: QrcRefundViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.qrc_refund_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { viewModel.onBackPressed() }
        // Without a Ready state there is no payment, and the amount text and confirm button keep
        // what the layout gives them.
        val payment = (viewModel.getState().value as? QrcRefundViewModel.State.Ready)?.payment ?: return
        // A partial refund shows its own amount; any other refund type shows the whole payment.
        val amount = (viewModel.request.refundType as? RefundType.Partial)?.amount ?: payment.amount
        val currency = Currency.getInstance(payment.currency)
        val format = NumberFormat.getCurrencyInstance().apply { this.currency = currency }
        // Amounts are in minor units. Example: 1250 in a currency with two fraction digits becomes
        // 12.5 and is printed as 12.50 with the default locale's symbol; in a currency with no
        // fraction digits it stays 1250.
        val text = format.format(amount / Math.pow(10.0, currency.defaultFractionDigits.toDouble()))
        view.findViewById<TextView>(R.id.qrc_refund_amount).text = text
        view.findViewById<Button>(R.id.qrc_refund_confirm).setOnClickListener { viewModel.onConfirmClick(requireActivity()) }
    }
}
