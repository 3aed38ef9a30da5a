/*
 * Built only through builder(key).build(), because neither constructor is open to other code. The
 * login then reads affiliateKey.
 */
package com.fenvevo.merchant.reader.api

/**
 * What a login through [SumUpAPI.openLoginActivity] is for: the affiliate key of the app that the
 * merchant's payments are made through.
 */
class SumUpLogin private constructor(val affiliateKey: String) {

    /**
     * The internal constructor makes code outside the module go through builder().
     */
    class Builder internal constructor(private val affiliateKey: String) {
        fun build(): SumUpLogin = SumUpLogin(affiliateKey)
    }

    companion object {
        @JvmStatic
        fun builder(affiliateKey: String): Builder = Builder(affiliateKey)
    }
}
