@file:JvmName("UserModuleKt")

package com.torlatro.sdk.core.user

import O6.e
import R6.filterIsInstance
import R6.w

import com.torlatro.sdk.core.auth.Merchant

// Waits up to ten seconds for a logged-in merchant and returns its user id.
suspend fun UserModule.awaitUserId() = e(10000L) {
    // Initializing and LoggedOut states are skipped, so only a logged-in merchant ends the wait.
    merchant.filterIsInstance<Merchant.LoggedIn>().w().userId
}
