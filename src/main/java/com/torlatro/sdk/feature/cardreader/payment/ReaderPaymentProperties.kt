package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable

/**
 * Reader payment properties
 */
abstract class ReaderPaymentProperties : Parcelable {

    /**
     * Pricing tier id
     */
    abstract val payeePricingTierId: String?

    companion object {
        /**
         * return empty reader payment extension
         */
        fun default(): ReaderPaymentProperties = ReaderPaymentPropertiesImpl()
    }

    /**
     * A builder with no calls gives the same result as default(): a null pricing tier id.
     */
    class Builder {
        private var payeePricingTierId: String? = null

        /**
         *  Pricing tier id
         *  @param id pricing tier id
         */
        fun addPayeePricingTierId(id: String): Builder {
            // A later call replaces the earlier id, and there is no call to clear it back to null.
            payeePricingTierId = id
            return this
        }

        /**
         * create payment properties
         */
        fun build(): ReaderPaymentProperties {
            return ReaderPaymentPropertiesImpl(payeePricingTierId)
        }
    }
}
