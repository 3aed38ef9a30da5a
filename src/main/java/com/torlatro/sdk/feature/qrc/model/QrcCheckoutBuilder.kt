package com.torlatro.sdk.feature.qrc.model

/**
 * See [QrcCheckout]
 */
class QrcCheckoutBuilder internal constructor() {

  /**
   * Stays null until products() or addProduct() sets it; build() requires it.
   */
  private var products: List<QrcCheckout.Product>? = null

  private var discounts: List<QrcCheckout.Discount>? = null

  private var serviceCharge: QrcCheckout.ServiceCharge? = null

  private var references: QrcReferences? = null

  private var amount: Long? = null

  /**
   * mandatory field exception: cannot build instance if value is not provided
   *
   * for details, see [QrcCheckout.amount]
   */
  fun amount(amount: Long) = apply { this.amount = amount }

  /**
   * mandatory field exception: cannot build instance if value is not provided
   *
   * for details, see [QrcCheckout.products]
   */
  fun products(products: List<QrcCheckout.Product>?) = apply { this.products = products }

  /**
   * Builds a new list each time and never changes a list passed in. Works even after
   * products(null).
   */
  fun addProduct(product: QrcCheckout.Product) = apply { products = (products ?: emptyList()) + product }

  fun discounts(discounts: List<QrcCheckout.Discount>?) = apply { this.discounts = discounts }

  fun addDiscount(discount: QrcCheckout.Discount) = apply { discounts = (discounts ?: emptyList()) + discount }

  fun serviceCharge(serviceCharge: QrcCheckout.ServiceCharge?) = apply { this.serviceCharge = serviceCharge }

  fun references(references: QrcReferences?) = apply { this.references = references }

  /**
   * Throws IllegalArgumentException if products or amount was never set.
   */
  fun build(): QrcCheckout = QrcCheckoutImpl(
    products ?: throw IllegalArgumentException("This field is mandatory"),
    discounts,
    serviceCharge,
    references,
    amount ?: throw IllegalArgumentException("This field is mandatory")
  )
}
