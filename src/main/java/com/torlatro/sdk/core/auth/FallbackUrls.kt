/*
 * Builds four fixed maps from service-name strings to ServiceUrls, one map per function. Each
 * entry comes from the private createUrlPair helper at the end, which parses one URL string with
 * HttpUrl.parse and passes a one-element list to ServiceUrls.create. The functions share no state.
 * Every call runs mapOf again, so it parses every string anew and returns a new map. The two Uat
 * maps copy their counterparts except for the API_AUTHENTICATED and CARD_PAYMENT paths. The two
 * test maps hold one key that the prod maps lack.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl

/**
 * Returns 37 entries with keys in alphabetical order, and mapOf keeps insertion order, so
 * iteration follows that order too. Keys must stay unique, because mapOf silently keeps only the
 * last pair for a repeated key. Values may repeat: API and TRANSLATIONS share one URL, and
 * AUTHORIZATION_SERVICE and OAUTH2_SERVICE share another, yet each is still parsed into its own
 * ServiceUrls. There is no MULTISITE_SERVICE key, so a get for it returns null. Some strings end
 * with a slash and some do not, and each is passed to HttpUrl.parse exactly as written, so keep
 * that detail when editing.
 */
internal fun prodFallbackUrls() = mapOf(
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "API"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api/resources", ServiceUrls, "API_AUTHENTICATED"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloud.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
    createUrlPair(HttpUrl, "https://reader-eu-west-1.merchantcloudpay.example/mobile", ServiceUrls, "CARD_PAYMENT"),
    createUrlPair(HttpUrl, "https://card-refund.merchantcloud.example", ServiceUrls, "CARD_REFUND"),
    createUrlPair(HttpUrl, "https://cash-register.merchantcloud.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
    createUrlPair(HttpUrl, "https://checkout.merchantcloud.example/", ServiceUrls, "CHECKOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://document-upload.merchantcloud.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
    createUrlPair(HttpUrl, "https://giftcard.merchantcloud.example/", ServiceUrls, "GIFTCARD_SERVICE"),
    createUrlPair(HttpUrl, "https://image.merchantcloud.example", ServiceUrls, "IMAGE_SERVICE"),
    createUrlPair(HttpUrl, "https://inventory.merchantcloud.example", ServiceUrls, "INVENTORY_SERVICE"),
    createUrlPair(HttpUrl, "https://invoice.merchantcloud.example/", ServiceUrls, "INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://klarna.merchantcloud.example", ServiceUrls, "KLARNA_SERVICE"),
    createUrlPair(HttpUrl, "https://risk.merchantcloud.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
    createUrlPair(HttpUrl, "https://layouts.merchantcloud.example", ServiceUrls, "LAYOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://location.merchantcloud.example", ServiceUrls, "LOCATION_SERVICE"),
    createUrlPair(HttpUrl, "https://mobile.merchantcloud.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
    createUrlPair(HttpUrl, "https://login.merchantcloud.example", ServiceUrls, "LOGIN_WEB"),
    createUrlPair(HttpUrl, "https://reports.merchantcloud.example/", ServiceUrls, "MERCHANT_REPORTS"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloud.example", ServiceUrls, "OAUTH2_SERVICE"),
    createUrlPair(HttpUrl, "https://paybylink.merchantcloud.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-contact.merchantcloud.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-invoice.merchantcloud.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://my.merchantcloud.example", ServiceUrls, "PORTAL"),
    createUrlPair(HttpUrl, "https://products.merchantcloud.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
    createUrlPair(HttpUrl, "https://product-search.merchantcloud.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
    createUrlPair(HttpUrl, "https://purchase-search.merchantcloud.example/", ServiceUrls, "PURCHASE_SEARCH"),
    createUrlPair(HttpUrl, "https://purchase.merchantcloud.example/", ServiceUrls, "PURCHASE_SERVICE"),
    createUrlPair(HttpUrl, "https://qrc.merchantcloud.example", ServiceUrls, "QRC_SERVICE"),
    createUrlPair(HttpUrl, "https://registration.merchantcloud.example/", ServiceUrls, "REGISTRATION_SERVICE"),
    createUrlPair(HttpUrl, "https://register.merchantcloud.example/", ServiceUrls, "REGISTRATION_WEB"),
    createUrlPair(HttpUrl, "https://business-details.merchantcloud.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
    createUrlPair(HttpUrl, "https://attestation.merchantcloud.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
    createUrlPair(HttpUrl, "https://subscription.merchantcloud.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
    createUrlPair(HttpUrl, "https://tracking.merchantcloud.example", ServiceUrls, "TRACKING"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "TRANSLATIONS"),
    createUrlPair(HttpUrl, "https://shop.merchantcloud.example/", ServiceUrls, "WEBSHOP_SERVICE")
)

/**
 * Matches prodFallbackUrls key for key, with 37 entries, except for two values. API_AUTHENTICATED
 * gains a /uat segment after /api/resources, and CARD_PAYMENT gains a /v2 segment after /mobile.
 * For example, a get for CARD_PAYMENT here yields ServiceUrls built from the /mobile/v2 path,
 * while prodFallbackUrls yields the bare /mobile path. Every other value is the identical string,
 * so a change to a shared host must be made in both functions. A key added to one map stays absent
 * from the other until it is added there too.
 */
internal fun prodUatFallbackUrls() = mapOf(
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "API"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api/resources/uat", ServiceUrls, "API_AUTHENTICATED"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloud.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
    createUrlPair(HttpUrl, "https://reader-eu-west-1.merchantcloudpay.example/mobile/v2", ServiceUrls, "CARD_PAYMENT"),
    createUrlPair(HttpUrl, "https://card-refund.merchantcloud.example", ServiceUrls, "CARD_REFUND"),
    createUrlPair(HttpUrl, "https://cash-register.merchantcloud.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
    createUrlPair(HttpUrl, "https://checkout.merchantcloud.example/", ServiceUrls, "CHECKOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://document-upload.merchantcloud.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
    createUrlPair(HttpUrl, "https://giftcard.merchantcloud.example/", ServiceUrls, "GIFTCARD_SERVICE"),
    createUrlPair(HttpUrl, "https://image.merchantcloud.example", ServiceUrls, "IMAGE_SERVICE"),
    createUrlPair(HttpUrl, "https://inventory.merchantcloud.example", ServiceUrls, "INVENTORY_SERVICE"),
    createUrlPair(HttpUrl, "https://invoice.merchantcloud.example/", ServiceUrls, "INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://klarna.merchantcloud.example", ServiceUrls, "KLARNA_SERVICE"),
    createUrlPair(HttpUrl, "https://risk.merchantcloud.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
    createUrlPair(HttpUrl, "https://layouts.merchantcloud.example", ServiceUrls, "LAYOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://location.merchantcloud.example", ServiceUrls, "LOCATION_SERVICE"),
    createUrlPair(HttpUrl, "https://mobile.merchantcloud.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
    createUrlPair(HttpUrl, "https://login.merchantcloud.example", ServiceUrls, "LOGIN_WEB"),
    createUrlPair(HttpUrl, "https://reports.merchantcloud.example/", ServiceUrls, "MERCHANT_REPORTS"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloud.example", ServiceUrls, "OAUTH2_SERVICE"),
    createUrlPair(HttpUrl, "https://paybylink.merchantcloud.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-contact.merchantcloud.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-invoice.merchantcloud.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://my.merchantcloud.example", ServiceUrls, "PORTAL"),
    createUrlPair(HttpUrl, "https://products.merchantcloud.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
    createUrlPair(HttpUrl, "https://product-search.merchantcloud.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
    createUrlPair(HttpUrl, "https://purchase-search.merchantcloud.example/", ServiceUrls, "PURCHASE_SEARCH"),
    createUrlPair(HttpUrl, "https://purchase.merchantcloud.example/", ServiceUrls, "PURCHASE_SERVICE"),
    createUrlPair(HttpUrl, "https://qrc.merchantcloud.example", ServiceUrls, "QRC_SERVICE"),
    createUrlPair(HttpUrl, "https://registration.merchantcloud.example/", ServiceUrls, "REGISTRATION_SERVICE"),
    createUrlPair(HttpUrl, "https://register.merchantcloud.example/", ServiceUrls, "REGISTRATION_WEB"),
    createUrlPair(HttpUrl, "https://business-details.merchantcloud.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
    createUrlPair(HttpUrl, "https://attestation.merchantcloud.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
    createUrlPair(HttpUrl, "https://subscription.merchantcloud.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
    createUrlPair(HttpUrl, "https://tracking.merchantcloud.example", ServiceUrls, "TRACKING"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "TRANSLATIONS"),
    createUrlPair(HttpUrl, "https://shop.merchantcloud.example/", ServiceUrls, "WEBSHOP_SERVICE")
)

/**
 * Holds 38 entries: the 37 keys of prodFallbackUrls plus MULTISITE_SERVICE, placed between
 * MERCHANT_REPORTS and OAUTH2_SERVICE so the keys stay alphabetical. Most hosts use a test domain
 * in place of the prod one, but not uniformly. MULTISITE_SERVICE and PURCHASE_SEARCH sit on a
 * shorter test domain than the others, and TRANSLATIONS keeps the exact URL used in
 * prodFallbackUrls. A bulk find-and-replace between the prod and test domains would therefore miss
 * or change those entries, so check each value on its own. API_AUTHENTICATED and CARD_PAYMENT keep
 * the same paths as prodFallbackUrls, without /uat or /v2.
 */
internal fun testFallbackUrls() = mapOf(
    createUrlPair(HttpUrl, "https://secure.merchantcloudtest.example/api", ServiceUrls, "API"),
    createUrlPair(HttpUrl, "https://secure.merchantcloudtest.example/api/resources", ServiceUrls, "API_AUTHENTICATED"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloudtest.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
    createUrlPair(HttpUrl, "https://reader-eu-west-1.merchantcloudpaytest.example/mobile", ServiceUrls, "CARD_PAYMENT"),
    createUrlPair(HttpUrl, "https://card-refund.merchantcloudtest.example", ServiceUrls, "CARD_REFUND"),
    createUrlPair(HttpUrl, "https://cash-register.merchantcloudtest.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
    createUrlPair(HttpUrl, "https://checkout.merchantcloudtest.example/", ServiceUrls, "CHECKOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://document-upload.merchantcloudtest.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
    createUrlPair(HttpUrl, "https://giftcard.merchantcloudtest.example/", ServiceUrls, "GIFTCARD_SERVICE"),
    createUrlPair(HttpUrl, "https://image.merchantcloudtest.example", ServiceUrls, "IMAGE_SERVICE"),
    createUrlPair(HttpUrl, "https://inventory.merchantcloudtest.example", ServiceUrls, "INVENTORY_SERVICE"),
    createUrlPair(HttpUrl, "https://invoice.merchantcloudtest.example/", ServiceUrls, "INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://klarna.merchantcloudtest.example", ServiceUrls, "KLARNA_SERVICE"),
    createUrlPair(HttpUrl, "https://risk.merchantcloudtest.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
    createUrlPair(HttpUrl, "https://layouts.merchantcloudtest.example", ServiceUrls, "LAYOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://location.merchantcloudtest.example", ServiceUrls, "LOCATION_SERVICE"),
    createUrlPair(HttpUrl, "https://mobile.merchantcloudtest.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
    createUrlPair(HttpUrl, "https://login.merchantcloudtest.example", ServiceUrls, "LOGIN_WEB"),
    createUrlPair(HttpUrl, "https://reports.merchantcloudtest.example/", ServiceUrls, "MERCHANT_REPORTS"),
    createUrlPair(HttpUrl, "https://multisite.merchanttest.example/", ServiceUrls, "MULTISITE_SERVICE"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloudtest.example", ServiceUrls, "OAUTH2_SERVICE"),
    createUrlPair(HttpUrl, "https://paybylink.merchantcloudtest.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-contact.merchantcloudtest.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-invoice.merchantcloudtest.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://my.merchantcloudtest.example", ServiceUrls, "PORTAL"),
    createUrlPair(HttpUrl, "https://products.merchantcloudtest.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
    createUrlPair(HttpUrl, "https://product-search.merchantcloudtest.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
    createUrlPair(HttpUrl, "https://purchase-search.merchanttest.example/", ServiceUrls, "PURCHASE_SEARCH"),
    createUrlPair(HttpUrl, "https://purchase.merchantcloudtest.example/", ServiceUrls, "PURCHASE_SERVICE"),
    createUrlPair(HttpUrl, "https://qrc.merchantcloudtest.example", ServiceUrls, "QRC_SERVICE"),
    createUrlPair(HttpUrl, "https://registration.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_SERVICE"),
    createUrlPair(HttpUrl, "https://register.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_WEB"),
    createUrlPair(HttpUrl, "https://business-details.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
    createUrlPair(HttpUrl, "https://attestation.merchantcloudtest.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
    createUrlPair(HttpUrl, "https://subscription.merchantcloudtest.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
    createUrlPair(HttpUrl, "https://tracking.merchantcloudtest.example", ServiceUrls, "TRACKING"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "TRANSLATIONS"),
    createUrlPair(HttpUrl, "https://shop.merchantcloudtest.example/", ServiceUrls, "WEBSHOP_SERVICE")
)

/**
 * Applies to testFallbackUrls the same two path changes that prodUatFallbackUrls applies to
 * prodFallbackUrls. API_AUTHENTICATED ends in /api/resources/uat and CARD_PAYMENT ends in
 * /mobile/v2, both on test hosts. The other 36 values repeat testFallbackUrls exactly, including
 * MULTISITE_SERVICE and TRANSLATIONS, which gives 38 entries. Of the four maps, this one differs
 * most from prodFallbackUrls: it has the test hosts, the extra key and the two changed paths.
 * Editing a test host therefore means editing it here and in testFallbackUrls alike.
 */
internal fun testUatFallbackUrls() = mapOf(
    createUrlPair(HttpUrl, "https://secure.merchantcloudtest.example/api", ServiceUrls, "API"),
    createUrlPair(HttpUrl, "https://secure.merchantcloudtest.example/api/resources/uat", ServiceUrls, "API_AUTHENTICATED"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloudtest.example", ServiceUrls, "AUTHORIZATION_SERVICE"),
    createUrlPair(HttpUrl, "https://reader-eu-west-1.merchantcloudpaytest.example/mobile/v2", ServiceUrls, "CARD_PAYMENT"),
    createUrlPair(HttpUrl, "https://card-refund.merchantcloudtest.example", ServiceUrls, "CARD_REFUND"),
    createUrlPair(HttpUrl, "https://cash-register.merchantcloudtest.example", ServiceUrls, "CASH_REGISTER_SERVICE"),
    createUrlPair(HttpUrl, "https://checkout.merchantcloudtest.example/", ServiceUrls, "CHECKOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://document-upload.merchantcloudtest.example/", ServiceUrls, "DOCUMENT_UPLOAD_SERVICE"),
    createUrlPair(HttpUrl, "https://giftcard.merchantcloudtest.example/", ServiceUrls, "GIFTCARD_SERVICE"),
    createUrlPair(HttpUrl, "https://image.merchantcloudtest.example", ServiceUrls, "IMAGE_SERVICE"),
    createUrlPair(HttpUrl, "https://inventory.merchantcloudtest.example", ServiceUrls, "INVENTORY_SERVICE"),
    createUrlPair(HttpUrl, "https://invoice.merchantcloudtest.example/", ServiceUrls, "INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://klarna.merchantcloudtest.example", ServiceUrls, "KLARNA_SERVICE"),
    createUrlPair(HttpUrl, "https://risk.merchantcloudtest.example/kyc-gap-service", ServiceUrls, "KYC_GAP_SERVICE"),
    createUrlPair(HttpUrl, "https://layouts.merchantcloudtest.example", ServiceUrls, "LAYOUT_SERVICE"),
    createUrlPair(HttpUrl, "https://location.merchantcloudtest.example", ServiceUrls, "LOCATION_SERVICE"),
    createUrlPair(HttpUrl, "https://mobile.merchantcloudtest.example/mobile/resources", ServiceUrls, "LOGGING_SERVICE"),
    createUrlPair(HttpUrl, "https://login.merchantcloudtest.example", ServiceUrls, "LOGIN_WEB"),
    createUrlPair(HttpUrl, "https://reports.merchantcloudtest.example/", ServiceUrls, "MERCHANT_REPORTS"),
    createUrlPair(HttpUrl, "https://multisite.merchanttest.example/", ServiceUrls, "MULTISITE_SERVICE"),
    createUrlPair(HttpUrl, "https://oauth.merchantcloudtest.example", ServiceUrls, "OAUTH2_SERVICE"),
    createUrlPair(HttpUrl, "https://paybylink.merchantcloudtest.example/", ServiceUrls, "PAYBYLINK_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-contact.merchantcloudtest.example", ServiceUrls, "PAYPAL_CONTACT_SERVICE"),
    createUrlPair(HttpUrl, "https://wallet-invoice.merchantcloudtest.example", ServiceUrls, "PAYPAL_INVOICE_SERVICE"),
    createUrlPair(HttpUrl, "https://my.merchantcloudtest.example", ServiceUrls, "PORTAL"),
    createUrlPair(HttpUrl, "https://products.merchantcloudtest.example", ServiceUrls, "PRODUCT_LIBRARY_SERVICE"),
    createUrlPair(HttpUrl, "https://product-search.merchantcloudtest.example", ServiceUrls, "PRODUCT_SEARCH_SERVICE"),
    createUrlPair(HttpUrl, "https://purchase-search.merchanttest.example/", ServiceUrls, "PURCHASE_SEARCH"),
    createUrlPair(HttpUrl, "https://purchase.merchantcloudtest.example/", ServiceUrls, "PURCHASE_SERVICE"),
    createUrlPair(HttpUrl, "https://qrc.merchantcloudtest.example", ServiceUrls, "QRC_SERVICE"),
    createUrlPair(HttpUrl, "https://registration.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_SERVICE"),
    createUrlPair(HttpUrl, "https://register.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_WEB"),
    createUrlPair(HttpUrl, "https://business-details.merchantcloudtest.example/", ServiceUrls, "REGISTRATION_WEB_V2"),
    createUrlPair(HttpUrl, "https://attestation.merchantcloudtest.example/", ServiceUrls, "SAMSUNG_ATTESTATION"),
    createUrlPair(HttpUrl, "https://subscription.merchantcloudtest.example/", ServiceUrls, "SUBSCRIPTION_SERVICE"),
    createUrlPair(HttpUrl, "https://tracking.merchantcloudtest.example", ServiceUrls, "TRACKING"),
    createUrlPair(HttpUrl, "https://secure.merchantcloud.example/api", ServiceUrls, "TRANSLATIONS"),
    createUrlPair(HttpUrl, "https://shop.merchantcloudtest.example/", ServiceUrls, "WEBSHOP_SERVICE")
)

// Maps a service name to ServiceUrls built from a single parsed base URL.
private fun createUrlPair(httpUrl: HttpUrl.Companion, url: String, serviceUrls: ServiceUrls.Companion, name: String) =
    name to serviceUrls.create(listOf(httpUrl.parse(url)))
