/*
 * Base receiver that prepares the reader module and injects the subclass's fields on every
 * broadcast. Subclasses must call super.onReceive before using those fields.
 */
package com.fenvevo.merchant.reader.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler

/**
 * The base that Hilt would generate for [ShareReceiptReceiver] (written by hand, no annotation
 * processing): it injects the receiver from the reader module's component, starting the module in
 * a process where it hasn't started yet.
 */
abstract class Hilt_ShareReceiptReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs first so the reader component exists before the injection below.
        ReaderModuleCoreState.Instance().init(context)
        // The cast fails for any subclass other than ShareReceiptReceiver.
        DaggerHandler.getReaderComponent().inject(this as ShareReceiptReceiver)
    }
}
