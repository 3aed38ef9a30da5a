/*
 * Maps each backend service to its lookup name; two entries share one name.
 */
package com.torlatro.sdk.commons.network

/**
 * A backend service, by the name its URLs are listed under.
 */
enum class Service(val serviceName: String) {
    CardPayment("CARD_PAYMENT"),
    CardDeferred("CARD_PAYMENT"),
    ApiAuthenticated("API_AUTHENTICATED");
}
