/*
 * Limits annotated String values to the three QrcCheckout.Product type constants.
 */
package com.torlatro.sdk.feature.qrc.model

import androidx.annotation.StringDef

@Retention(AnnotationRetention.SOURCE)
@StringDef(QrcCheckout.Product.TYPE_PRODUCT, QrcCheckout.Product.TYPE_CUSTOM_AMOUNT, QrcCheckout.Product.TYPE_GIFTCARD)
annotation class ProductType
