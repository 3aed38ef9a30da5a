/*
 * Turns a printer FailureReason into text for the user: one function picks a message string
 * resource, another an optional title resource, and getFullMessage resolves both against a
 * Context. When a title exists, the two resolved strings fill the snackbar template; otherwise
 * only the message is shown. The JvmName annotation fixes the name of the generated class that
 * holds these top-level functions.
 */
@file:JvmName("PrintFailureReasonMessageMapperKt")

package com.fenvevo.merchant.reader.print

import android.content.Context
import androidx.annotation.StringRes
import com.fenvevo.merchant.reader.R.string as l10n
import com.fenvevo.print.contract.model.FailureReason

fun FailureReason.getFullMessage(context: Context): String {
    val title = getTitleForFailureReason()
    val message = getMessageForFailureReason()
    // For example, SoloPrinterOffline has a title, so the title and then the message fill the
    // template's two arguments in that order, while PaperEmpty has none and yields only its
    // message.
    return if (title != null) {
        context.getString(
            l10n.sumup_l10n_printer_error_snackbar_template,
            context.getString(title),
            context.getString(message),
        )
    } else {
        context.getString(message)
    }
}

fun FailureReason.getMessageForFailureReason(): Int {
    // The when has no else branch, so adding a FailureReason value stops this from compiling until
    // that value gets a message.
    return when (this) {
        // Solo printer errors
        FailureReason.SoloPrinterOffline ->
            l10n.sumup_l10n_solo_printer_offline_description
        FailureReason.SoloPrinterFirmwareOutdated ->
            l10n.sumup_l10n_solo_printer_outdated_firmware_description
        FailureReason.SoloPrinterNotConnectedToSolo ->
            l10n.sumup_l10n_solo_printer_not_attached_description
        FailureReason.SoloPrinterCommunicationIssues ->
            l10n.sumup_l10n_solo_printer_communication_error_description
        FailureReason.SoloPrinterFailedToPrint ->
            l10n.sumup_l10n_solo_printer_print_failed_generic_description
        FailureReason.SoloPrinterReceiptDownloadFailed ->
            l10n.sumup_l10n_solo_printer_escpos_receipt_download_failed_description

        // Common printer errors
        FailureReason.Offline ->
            l10n.sumup_l10n_print_failed_printer_offline
        FailureReason.CashDrawerNotSupported ->
            l10n.sumup_print_failed_no_cash_drawer
        FailureReason.CoverOpen ->
            l10n.sumup_l10n_print_failed_cover_open
        FailureReason.PaperEmpty ->
            l10n.sumup_l10n_print_failed_paper_empty
        FailureReason.BluetoothDisabled ->
            l10n.sumup_print_failed_bluetooth_disabled
        FailureReason.Unknown ->
            l10n.sumup_l10n_print_failed_generic
    }
}

@StringRes
fun FailureReason.getTitleForFailureReason(): Int? {
    // Several reasons share one title; for instance, all three Solo connection reasons map to the
    // not-found title, while every common printer error returns null.
    return when (this) {
        // Solo printer errors
        FailureReason.SoloPrinterFirmwareOutdated ->
            l10n.sumup_l10n_solo_printer_outdated_firmware_title
        FailureReason.SoloPrinterReceiptDownloadFailed ->
            l10n.sumup_l10n_solo_printer_print_failed_title
        FailureReason.SoloPrinterNotConnectedToSolo,
        FailureReason.SoloPrinterCommunicationIssues,
        FailureReason.SoloPrinterOffline,
        ->
            l10n.sumup_l10n_solo_printer_not_found_title
        FailureReason.SoloPrinterFailedToPrint ->
            l10n.sumup_l10n_solo_printer_print_failed_title

        // Common printer errors
        FailureReason.CoverOpen,
        FailureReason.PaperEmpty,
        FailureReason.CashDrawerNotSupported,
        FailureReason.Offline,
        FailureReason.Unknown,
        FailureReason.BluetoothDisabled,
        -> null
    }
}
