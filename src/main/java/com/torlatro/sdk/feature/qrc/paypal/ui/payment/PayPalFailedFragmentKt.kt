@file:JvmName("PayPalFailedFragmentKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

/**
 * Failed fragment resources.
 */
val payPalFailedFragmentResources = FailedFragmentResources(
    cancelledTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_cancelled_title,
    cancelledByCustomerBody = PayPalQrcResources.string.paypal_qrc_payment_failed_cancelled_by_customer_body,
    noInternetConnectionTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_no_internet_connection_title,
    noInternetConnectionSubTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_no_internet_connection_subtitle,
    productWithoutDescriptionTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_product_without_description_title,
    productWithoutDescriptionBody = PayPalQrcResources.string.paypal_qrc_payment_failed_product_without_description_body,
    previouslyTimeoutTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_previously_timeout_title,
    previouslyTimeoutBody = PayPalQrcResources.string.paypal_qrc_payment_failed_previously_timeout_body,
    locationFetchingTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_location_fetching_title,
    technicalErrorTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_technical_error_title,
    technicalErrorBody = PayPalQrcResources.string.paypal_qrc_payment_failed_technical_error_body,
    onboardingNotCompletedTitle = PayPalQrcResources.string.paypal_qrc_payment_failed_onboarding_not_completed_title,
    onboardingNotCompletedBody = PayPalQrcResources.string.paypal_qrc_payment_failed_onboarding_not_completed_body,
    dismissButton = PayPalQrcResources.string.paypal_qrc_payment_failed_dismiss_btn,
)
