/*
 * A singleton that holds the current affiliate key, which is null until set and again after
 * reset().
 */
package com.fenvevo.merchant.reader.models

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The affiliate (the integrating app) that the module works for, by its affiliate key.
 */
@Singleton
class AffiliateModel @Inject constructor() {

    var affiliateKey: String? = null

    fun reset() {
        affiliateKey = null
    }
}
