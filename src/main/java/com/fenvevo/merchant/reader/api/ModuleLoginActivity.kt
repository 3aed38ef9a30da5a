/*
 * Starts the login as soon as it is created and finishes when the callback reports. The code is
 * passed both as the activity result and inside the result data.
 */
package com.fenvevo.merchant.reader.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The module's login as [SumUpAPI.openLoginActivity] opens it for a result: it runs the SDK's
 * browser login and ends with the outcome, its data holding the result code ("smp-result-code") and
 * the outcome's message ("smp-message").
 */
class ModuleLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback's code becomes the activity result unchanged, so RESULT_OK or
        // RESULT_CANCELED reaches the caller as login gave it.
        SumUpAPI.login(this) { code, message ->
            setResult(code, Intent().putExtra("smp-result-code", code).putExtra("smp-message", message))
            finish()
        }
    }
}
