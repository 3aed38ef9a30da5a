/*
 * Defines two functions that map service keys to ServiceUrls, one with production hosts and one
 * with test hosts. A caller looks up a service by its plain string key. No enum or shared constant
 * ties the keys together, so a misspelled key is not caught when compiling and Map.get returns
 * null for it. Each entry wraps one parsed URL in a single-element list before it goes to
 * ServiceUrls.create. Each function builds and returns a new map every time it is called.
 */
package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * Builds the production map of 36 keys in alphabetical order, and mapOf keeps that order during
 * iteration. Every call parses all the strings again. URLs pass to HttpUrl.parse exactly as
 * written, some with a trailing slash or a path, so editing the form of a string changes what
 * callers get. AUTHORIZATION_SERVICE and OAUTH2_SERVICE share one URL, as do API and TRANSLATIONS.
 * Each string of a pair is separate, so changing one leaves the other as it was. MULTISITE_SERVICE
 * is absent here, so looking it up in this map yields null.
 */
fun prodFallbackUrls(): Map<String, ServiceUrls> = mapOf(
        "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.zalsavel.com/api"))),
        "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.zalsavel.com"))),
        "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.izettlepay.com/mobile"))),
        "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.zalsavel.com"))),
        "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.zalsavel.com"))),
        "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.zalsavel.com/"))),
        "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.zalsavel.com/"))),
        "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.zalsavel.com/"))),
        "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.zalsavel.com"))),
        "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.zalsavel.com"))),
        "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.zalsavel.com/"))),
        "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.zalsavel.com"))),
        "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.zalsavel.com/kyc-gap-service"))),
        "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.zalsavel.com"))),
        "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.zalsavel.com"))),
        "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.zalsavel.com/mobile/resources"))),
        "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.zalsavel.com"))),
        "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.zalsavel.com/"))),
        "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.zalsavel.com"))),
        "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.zalsavel.com/"))),
        "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.zalsavel.com"))),
        "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.zalsavel.com"))),
        "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.zalsavel.com"))),
        "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.zalsavel.com"))),
        "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.zalsavel.com"))),
        "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.zalsavel.com/"))),
        "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.zalsavel.com/"))),
        "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.zalsavel.com"))),
        "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.zalsavel.com/"))),
        "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.zalsavel.com/"))),
        "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.zalsavel.com/"))),
        "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.zalsavel.com/"))),
        "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.zalsavel.com/"))),
        "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.zalsavel.com"))),
        "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.zalsavel.com/api"))),
        "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.zalsavel.com/"))))

/**
 * Builds the test map with every production key plus MULTISITE_SERVICE, 37 entries in all, so code
 * that iterates both maps sees one more entry here. The keys are spelled the same as in the
 * production map, so a lookup by one key works against either map. As in the production map, each
 * value holds a one-element list. If a key were repeated in this call, only its last value would
 * survive, because mapOf lets later pairs overwrite earlier ones.
 */
fun testFallbackUrls(): Map<String, ServiceUrls> = mapOf(
        "API" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.izettletest.com/api"))),
        "AUTHORIZATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.izettletest.com"))),
        "CARD_PAYMENT" to ServiceUrls.create(listOf(HttpUrl.parse("https://reader-eu-west-1.izettlepaytest.com/mobile"))),
        "CARD_REFUND" to ServiceUrls.create(listOf(HttpUrl.parse("https://card-refund.izettletest.com"))),
        "CASH_REGISTER_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://cash-register.izettletest.com"))),
        "CHECKOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://checkout.izettletest.com/"))),
        "DOCUMENT_UPLOAD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://document-upload.izettletest.com/"))),
        "GIFTCARD_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://giftcard.izettletest.com/"))),
        "IMAGE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://image.izettletest.com"))),
        "INVENTORY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://inventory.izettletest.com"))),
        "INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://invoice.izettletest.com/"))),
        "KLARNA_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://klarna.izettletest.com"))),
        "KYC_GAP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://risk.izettletest.com/kyc-gap-service"))),
        "LAYOUT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://layouts.izettletest.com"))),
        "LOCATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://location.izettletest.com"))),
        "LOGGING_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://mobile.izettletest.com/mobile/resources"))),
        "LOGIN_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://login.izettletest.com"))),
        "MERCHANT_REPORTS" to ServiceUrls.create(listOf(HttpUrl.parse("https://reports.izettletest.com/"))),
        "MULTISITE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://multisite.zettletest.com/"))),
        "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://oauth.izettletest.com"))),
        "PAYBYLINK_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paybylink.izettletest.com/"))),
        "PAYPAL_CONTACT_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-contact.izettletest.com"))),
        "PAYPAL_INVOICE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://paypal-invoice.izettletest.com"))),
        "PORTAL" to ServiceUrls.create(listOf(HttpUrl.parse("https://my.izettletest.com"))),
        "PRODUCT_LIBRARY_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://products.izettletest.com"))),
        "PRODUCT_SEARCH_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://product-search.izettletest.com"))),
        "PURCHASE_SEARCH" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase-search.zettletest.com/"))),
        "PURCHASE_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://purchase.izettletest.com/"))),
        "QRC_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://qrc.izettletest.com"))),
        "REGISTRATION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://registration.izettletest.com/"))),
        "REGISTRATION_WEB" to ServiceUrls.create(listOf(HttpUrl.parse("https://register.izettletest.com/"))),
        "REGISTRATION_WEB_V2" to ServiceUrls.create(listOf(HttpUrl.parse("https://business-details.izettletest.com/"))),
        "SAMSUNG_ATTESTATION" to ServiceUrls.create(listOf(HttpUrl.parse("https://attestation.izettletest.com/"))),
        "SUBSCRIPTION_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://subscription.izettletest.com/"))),
        "TRACKING" to ServiceUrls.create(listOf(HttpUrl.parse("https://tracking.izettletest.com"))),
        "TRANSLATIONS" to ServiceUrls.create(listOf(HttpUrl.parse("https://secure.zalsavel.com/api"))),
        "WEBSHOP_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("https://shop.izettletest.com/"))))
