@file:JvmName("UserModuleKt")

package com.torlatro.sdk.core.user

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

import com.torlatro.sdk.core.auth.Merchant

// Waits up to ten seconds for a logged-in merchant and returns its user id.
suspend fun UserModule.awaitUserId() = withTimeout(10000L) {
    // Initializing and LoggedOut states are skipped, so only a logged-in merchant ends the wait.
    merchant.filterIsInstance<Merchant.LoggedIn>().first().userId
}
