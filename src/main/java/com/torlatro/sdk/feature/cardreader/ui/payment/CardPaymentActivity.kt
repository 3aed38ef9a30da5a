package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.cancelPaymentPrompt(
    onPositive: () -> Unit,
    onNegative: () -> Unit
): AlertDialog.Builder = apply {
    setMessage(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.cancel_purchase_text))
    setNegativeButton(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.no)) { dialog, _ ->
        onNegative.invoke()
        dialog.dismiss()
    }
    // Dismisses before running onPositive, while No runs onNegative first.
    setPositiveButton(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.yes)) { dialog, _ ->
        dialog.dismiss()
        onPositive.invoke()
    }
    // Back and outside taps cannot close the prompt, so the user must answer.
    setCancelable(false)
}
