/*
 * Shared helpers for on-reader payment screens, each an extension on a view of the subclass's
 * layout. They are fed from SelectedReaderInfo and TransactionInfo to set the battery icon, the
 * tip split, the instalments row and the card request text. Each helper both sets a row's content
 * and decides whether it shows, so a subclass calls them again on every state it renders. The
 * guideline fraction comes from resources, with a fallback from the caller.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Base of the payment screens drawn on a reader with its own screen (the terminal): the rows that
 * all of them show under the amount.
 */
abstract class OnReaderPaymentFragment : PaymentFragment() {

    /**
     * Where the screens' content starts, as a fraction of their height (R.integer.
     * guide_line_outer_area_bottom), so that every on-reader screen keeps it in one place;
     * [default] when the resource can't be read.
     */
    fun getGuideLineStartPercentOrDefault(default: Float): Float = runCatching {
        // getValue with resolveRefs set follows resource references. A missing or unreadable value
        // throws, and runCatching turns any such throwable into default.
        TypedValue().also { resources.getValue(R.integer.guide_line_outer_area_bottom, it, true) }.float
    }.getOrDefault(default)

    /**
     * Shows the low battery icon only while the reader's battery is low.
     */
    internal fun ImageView.setLowBatteryIcon(readerInfo: SelectedReaderInfo?) {
        // A null reader, or any battery status other than LowLevel, hides the icon.
        isVisible = readerInfo?.batteryStatus == BatteryStatus.LowLevel
    }

    /**
     * With a tip, this view shows the amount before the tip and [tipView] the tip; both are hidden
     * otherwise.
     */
    internal fun TextView.setGratuity(tipView: TextView, info: TransactionInfo) {
        // Any gratuity that isn't a GratuityInfo.Value counts as no tip.
        val tip = (info.gratuity as? GratuityInfo.Value)?.amount ?: 0L
        isVisible = tip > 0
        tipView.isVisible = tip > 0
        // amount already includes the tip: for example, an amount of 1250 with a tip of 250 shows
        // 1000 here and 250 in tipView. When the tip is 0, both views are hidden but keep their
        // last text.
        if (tip > 0) {
            text = formatCurrency(info.currency, info.amount - tip)
            tipView.text = formatCurrency(info.currency, tip)
        }
    }

    /**
     * Shows the instalments that [format] gives for [info], or hides the row when there are none.
     */
    internal fun TextView.setInstallments(info: TransactionInfo, format: (TransactionInfo) -> String?) {
        val installments = format(info)
        // When format returns null, the row is hidden and its text cleared.
        isVisible = installments != null
        text = installments
    }

    /**
     * Asks for the card in the way that the reader and the transaction's card entry allow.
     */
    internal fun TextView.setCardRequestMessage(readerInfo: SelectedReaderInfo?, info: TransactionInfo) {
        val contactless = readerInfo?.capabilities?.hasContactless == true
        val magstripe = readerInfo?.capabilities?.hasMagstripe == true
        // The cases are checked in order, so the card entry status wins over the reader's
        // capabilities. For example, a reader with contactless and magstripe still asks to insert
        // the card under PresentChip. A null reader has neither capability and falls through to
        // the insert message.
        val message = when {
            info.cardEntryStatus == CardEntryStatus.ScaChallenge -> R.string.payment_declined_sca_subtitle
            info.cardEntryStatus == CardEntryStatus.PresentChip -> R.string.payment_reader_display_insert_card
            contactless && magstripe -> R.string.payment_tap_or_insert_or_swipe_card
            contactless -> R.string.payment_swipe_or_insert_card_text
            else -> R.string.payment_reader_display_insert_card
        }
        setText(message)
        // Screen readers read the same message that is shown.
        contentDescription = context.getString(message)
        // The view is always visible afterwards, even if an earlier state hid it.
        visibility = View.VISIBLE
    }
}
