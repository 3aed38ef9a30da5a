/*
 * Exposes the current merchant, and that merchant only when it is logged in.
 */
package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.auth.Merchant

interface MerchantProvider {

    val currentMerchant: Merchant

    val currentLoggedInMerchant: Merchant.LoggedIn?
        get() = currentMerchant as? Merchant.LoggedIn
}
